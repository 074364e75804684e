/*
 * Marks a product deleted through the repository and then runs an online sync when a usable sync
 * URL is set.
 */
package com.example.ui.viewmodel

import com.example.data.model.Product

suspend fun AppViewModel.deleteProduct(product: Product, onSuccess: () -> Unit) {
    try {
        // Soft delete: the row stays, flagged isDeleted with a fresh lastUpdated.
        repository.updateProduct(product.copy(isDeleted = true, lastUpdated = System.currentTimeMillis()))
        _uiMessage.emit("محصول با موفقیت حذف شد.")
        onSuccess()
        val urlStr = _syncUrl.value.trim()
        // Blank input and a bare scheme are both skipped. Because the sync runs inside the try, a
        // sync exception emits the error message even after the update succeeded.
        if (urlStr.isNotBlank() && urlStr != "https://" && urlStr != "http://") {
            performOnlineSyncSuspend(true)
        }
    } catch (e: Exception) {
        _uiMessage.emit("خطا در حذف محصول: ${e.message}")
    }
}
