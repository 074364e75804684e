/*
 * Orders backups newest first by comparing timestamps in reverse.
 */
package com.example.ui.viewmodel

class BackupFileComparator : Comparator<BackupFile> {
    override fun compare(a: BackupFile, b: BackupFile): Int = compareValues(b.timestamp, a.timestamp)
}
