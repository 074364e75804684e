/*
 * Edits a stored transaction: validates the amount, loads the record, copies it with the new
 * values, current user and time, then saves it to the repository and JSON, and syncs online if a
 * sync URL is set. Each outcome, even an exception, ends as one message on _uiMessage.
 */
package com.example.ui.viewmodel

suspend fun AppViewModel.editTransaction(txId: Int, newAmount: Long, newDescription: String, newType: String?) {
    try {
        // Zero or negative amounts stop here, before anything is read or written.
        if (newAmount <= 0L) {
            _uiMessage.emit("مبلغ سند باید بزرگتر از صفر باشد.")
            return
        }
        
        val existing = repository.getTransactionById(txId)
        if (existing == null) {
            _uiMessage.emit("سند یافت نشد.")
            return
        }
        
        val currentUsername = currentUser.value?.username ?: "system"
        val nowTs = System.currentTimeMillis()
        
        // A null newType keeps the old type, and a blank fiscal year takes the active one.
        val updatedTx = existing.copy(
            amount = newAmount,
            description = newDescription.trim(),
            type = newType ?: existing.type,
            editedBy = currentUsername,
            fiscalYear = existing.fiscalYear.ifBlank { _activeFiscalYear.value },
            timestamp = nowTs,
            // A fresh lastUpdated, so the edit wins the sync's lastUpdated comparisons over other copies
            lastUpdated = nowTs
        )
        
        repository.updateTransaction(updatedTx)
        saveTransactionToJson(updatedTx)
        
        val url = normalizeUrl(_syncUrl.value)
        // A URL that is blank or only a scheme counts as unset, so no sync runs.
        if (url.isNotBlank() && url != "https://" && url != "http://") {
            val sync = performOnlineSyncSuspend(false)
            if (sync) {
                _uiMessage.emit("سند با موفقیت ویرایش و با سرور همگام شد.")
            } else {
                _uiMessage.emit("سند در دستگاه ویرایش شد، اما همگام\u200Cسازی با سرور ناموفق بود: ${_lastSyncError.value}")
            }
        } else {
            _uiMessage.emit("سند با موفقیت ویرایش شد.")
        }
    } catch (e: Exception) {
        _uiMessage.emit("خطا در ویرایش سند: ${e.message}")
    }
}
