/*
 * Records a customer settlement stamped with the current time, its Jalali date and time, the
 * current username and the active fiscal year, then syncs if a server URL is set and words the
 * message by the sync result.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction
import com.example.util.JalaliHelper

suspend fun AppViewModel.addSettlementTransaction(
    amount: Long,
    customerId: Int,
    description: String
) {
    try {
        // Zero or negative amounts are rejected before anything is written.
        if (amount <= 0) {
            _uiMessage.emit("مبلغ تسویه باید بزرگتر از صفر باشد.")
            return
        }

        val now = System.currentTimeMillis()
        // With no logged-in user, "system" is recorded as the creator.
        val currentUsername = currentUser.value?.username ?: "system"
        val tx = Transaction(
            customerId = customerId,
            type = "SETTLEMENT",
            amount = amount,
            description = description.trim(),
            timestamp = now,
            jalaliDate = JalaliHelper.getJalaliDate(now),
            jalaliTime = JalaliHelper.getJalaliTime(now),
            createdBy = currentUsername,
            fiscalYear = _activeFiscalYear.value
        )

        repository.insertTransaction(tx)

        val urlStr = normalizeUrl(_syncUrl.value)
        if (urlStr.isNotBlank() && urlStr != "https://" && urlStr != "http://") {
            // The transaction is already saved locally, so a false result only changes the
            // message, which then quotes the last sync error.
            val syncOk = performOnlineSyncSuspend(false)
            if (syncOk) {
                _uiMessage.emit("تسویه حساب با موفقیت ثبت و با سرور همگام شد.")
            } else {
                _uiMessage.emit("تسویه حساب در دستگاه ثبت شد، اما همگام‌سازی با سرور ناموفق بود: ${_lastSyncError.value}")
            }
        } else {
            _uiMessage.emit("تسویه حساب با موفقیت ثبت شد.")
        }
    } catch (e: Exception) {
        _uiMessage.emit("خطا در ثبت تسویه حساب: ${e.message}")
    }
}
