/*
 * Stores a new product with trimmed name and category and the current time, reports through the
 * shared UI message flow, then calls onSuccess.
 */
package com.example.ui.viewmodel

import com.example.data.model.Product

suspend fun AppViewModel.addProduct(
    name: String,
    category: String,
    salePrice: Long,
    prevPrice: Long,
    localImagePath: String?,
    onSuccess: () -> Unit
) {
    try {
        if (name.isBlank()) {
            _uiMessage.emit("لطفاً نام محصول را وارد کنید.")
            return
        }

        val product = Product(
            name = name.trim(),
            category = category.trim(),
            salePrice = salePrice,
            prevPrice = prevPrice,
            localImagePath = localImagePath,
            createdAt = System.currentTimeMillis()
        )

        repository.insertProduct(product)
        _uiMessage.emit("محصول با موفقیت ثبت شد.")
        // onSuccess runs before the sync, so a sync exception caught below emits an error message
        // after the success message.
        onSuccess()

        // Trigger immediate online sync if server settings are present
        val urlStr = _syncUrl.value.trim()
        if (urlStr.isNotBlank() && urlStr != "https://" && urlStr != "http://") {
            performOnlineSyncSuspend(true)
        }
    } catch (e: Exception) {
        _uiMessage.emit("خطا در ثبت محصول: ${e.message}")
    }
}
