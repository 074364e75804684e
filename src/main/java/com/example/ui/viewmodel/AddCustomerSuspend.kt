/*
 * Validates and stores a new customer, records a positive opening balance as a transaction linked
 * by the inserted id, then starts an online sync. Any exception from these steps is reported
 * through _uiMessage instead of propagating.
 */
package com.example.ui.viewmodel

import com.example.data.model.Customer
import com.example.data.model.Transaction
import com.example.util.JalaliHelper

internal suspend fun AppViewModel.addCustomerSuspend(
    name: String,
    phone: String,
    maxDebtLimit: Long,
    categoryOverride: String?,
    note: String,
    initialBalance: Long,
    initialBalanceType: String
) {
    try {
        if (name.isBlank()) {
            _uiMessage.emit("لطفاً نام شخص را وارد کنید.")
            return
        }
        // Calls with no signed-in user are attributed to "system", and the same agent stamps both
        // the customer and its opening transaction.
        val currentAgent = currentUser.value?.username ?: "system"
        val customer = Customer(
            name = name.trim(),
            phone = phone.trim(),
            maxDebtLimit = maxDebtLimit,
            manualCategory = categoryOverride.orEmpty(),
            note = note.trim(),
            createdBy = currentAgent
        )
        val insertedId = repository.insertCustomer(customer)
        // A zero or negative balance adds no transaction, and initialBalanceType becomes the
        // transaction type unchanged.
        if (initialBalance > 0) {
            val now = System.currentTimeMillis()
            val balanceTx = Transaction(
                customerId = insertedId.toInt(),
                type = initialBalanceType,
                amount = initialBalance,
                description = "مانده اولیه هنگام ثبت نام",
                timestamp = now,
                jalaliDate = JalaliHelper.getJalaliDate(now),
                jalaliTime = JalaliHelper.getJalaliTime(now),
                createdBy = currentAgent,
                fiscalYear = _activeFiscalYear.value
            )
            repository.insertTransaction(balanceTx)
        }
        _uiMessage.emit("مشتری با موفقیت ثبت شد.")
        // This runs only after both inserts succeed, since a failure jumps straight to the catch.
        performOnlineSync(true)
    } catch (e: Exception) {
        _uiMessage.emit("خطا در ذخیره‌سازی: ${e.message}")
    }
}
