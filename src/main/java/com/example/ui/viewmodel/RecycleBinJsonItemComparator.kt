/*
 * Orders recycle-bin items by file name in descending order.
 */
package com.example.ui.viewmodel

class RecycleBinJsonItemComparator : Comparator<RecycleJsonItem> {
    override fun compare(a: RecycleJsonItem, b: RecycleJsonItem): Int = compareValues(b.fileName, a.fileName)
}
