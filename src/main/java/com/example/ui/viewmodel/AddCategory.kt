/*
 * Adds a product category, refusing blank or duplicate names with a message, inserting the trimmed
 * name, then possibly syncing online; any exception becomes an error message.
 */
package com.example.ui.viewmodel

import com.example.data.model.ProductCategory

suspend fun addCategoryFor(viewModel: AppViewModel, name: String) {
    try {
        if (name.isBlank()) {
            viewModel._uiMessage.emit("لطفاً نام دسته‌بندی را وارد کنید.")
            return
        }
        val allCategories = viewModel.repository.getAllCategoriesDirect()
        // The duplicate check trims both sides and ignores case, so " Tea " matches a stored
        // "tea".
        val exists = allCategories.any { it.name.trim().equals(name.trim(), ignoreCase = true) }
        if (exists) {
            viewModel._uiMessage.emit("این دسته‌بندی قبلاً ثبت شده است.")
            return
        }
        viewModel.repository.insertCategory(ProductCategory(name = name.trim()))
        viewModel._uiMessage.emit("دسته‌بندی جدید ثبت شد.")

        val urlStr = viewModel._syncUrl.value.trim()
        // Sync runs only if the URL is non-blank and is not just a bare scheme.
        if (urlStr.isNotBlank() && urlStr != "https://" && urlStr != "http://") {
            viewModel.performOnlineSyncSuspend(true)
        }
    } catch (e: Exception) {
        viewModel._uiMessage.emit("خطا در ثبت دسته‌بندی: ${e.message}")
    }
}
