/*
 * Immutable record of one backup file's name, path, size text, jalaliTimestamp and numeric
 * timestamp.
 */
package com.example.ui.viewmodel

data class BackupFile(
    val fileName: String,
    val jalaliTimestamp: String,
    val size: String,
    val absolutePath: String,
    val timestamp: Long
)
