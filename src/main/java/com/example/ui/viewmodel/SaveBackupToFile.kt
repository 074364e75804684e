/*
 * Writes the backup on the IO dispatcher. A null context throws at the !! before anything is
 * written.
 */
package com.example.ui.viewmodel

import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.saveBackupToFile(context: Context?, file: File) {
    withContext(Dispatchers.IO) {
        writeBackupToFile(context!!, file)
    }
}
