/*
 * Sorts files by lastModified in ascending order, so a missing file, which reports 0, comes first.
 */
package com.example.ui.viewmodel

import java.io.File

class FileLastModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        // Oldest first
        return compareValues(a.lastModified(), b.lastModified())
    }
}
