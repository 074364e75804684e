/*
 * Deletes a backup's file on the IO dispatcher. On success it reloads the backup list and emits a
 * message; otherwise it emits an error message.
 */
package com.example.ui.viewmodel

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.deleteBackupFile(backupFile: BackupFile) {
    withContext(Dispatchers.IO) {
        try {
            val file = File(backupFile.absolutePath)
            // Because exists() is checked first, a file that is already gone is reported as an
            // error.
            if (file.exists() && file.delete()) {
                loadBackupFiles()
                _uiMessage.emit("نسخه پشتیبان حذف گردید.")
            } else {
                _uiMessage.emit("خطا در حذف فایل پشتیبان.")
            }
        } catch (e: Exception) {
            _uiMessage.emit("خطا: ${e.message}")
        }
    }
}
