/*
 * Records a DEBT transaction for a customer and, when a server address is configured, syncs right
 * away and reports whether the sync succeeded. The local insert comes before the sync, so a
 * skipped or failed sync still leaves the debt stored on the device.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction
import com.example.util.JalaliHelper

internal suspend fun AppViewModel.addDebtTransactionSuspend(
    amount: Long,
    customerId: Int,
    description: String
) {
    try {
        // Zero and negative amounts are rejected before anything is written.
        if (amount <= 0) {
            _uiMessage.emit("مبلغ سند بدهی باید بزرگتر از صفر باشد.")
            return
        }
        val now = System.currentTimeMillis()
        val currentAgent = currentUser.value?.username ?: "system"
        val transaction = Transaction(
            customerId = customerId,
            type = "DEBT",
            amount = amount,
            description = description.trim(),
            timestamp = now,
            jalaliDate = JalaliHelper.getJalaliDate(now),
            jalaliTime = JalaliHelper.getJalaliTime(now),
            createdBy = currentAgent,
            fiscalYear = _activeFiscalYear.value
        )
        repository.insertTransaction(transaction)
        val targetUrl = normalizeUrl(_syncUrl.value)
        // Without a configured server address the transaction stays local only
        if (targetUrl.isBlank() || targetUrl == "https://" || targetUrl == "http://") {
            _uiMessage.emit("سند بدهی جدید با موفقیت ثبت شد.")
            return
        }
        // The boolean result picks the message, and on failure the _lastSyncError text is
        // appended.
        val syncSuccess = performOnlineSyncSuspend(false)
        if (syncSuccess) {
            _uiMessage.emit("سند بدهی جدید با موفقیت ثبت و با سرور همگام شد.")
        } else {
            _uiMessage.emit("سند بدهی در دستگاه ثبت شد، اما همگام‌سازی با سرور ناموفق بود: ${_lastSyncError.value}")
        }
    } catch (e: Exception) {
        // This catches exceptions from both the insert and the sync, and if the insert already
        // ran, the debt stays saved.
        _uiMessage.emit("خطا در ثبت سند بدهی: ${e.message}")
    }
}
