/*
 * Saves an edited product on the view model's scope. It rejects a blank name with a message,
 * stamps lastUpdated with the current time, writes the product through the repository, reports
 * success and runs onSuccess. Only after that does it start an online sync, and only when a sync
 * URL is set. Any exception becomes an error message.
 */
package com.example.ui.viewmodel

import com.example.data.model.Product
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Body of the updateProduct coroutine. */
private class UpdateProductBlock(
        private val product: Product,
        private val viewModel: AppViewModel,
        private val onSuccess: () -> Unit,
    ) {
        suspend fun invoke() {
            try {
                // Returning here skips the save, onSuccess and the sync.
                if (product.name.isBlank()) {
                    viewModel._uiMessage.emit("لطفاً نام محصول را وارد کنید.")
                    return
                }
                val normalizedProduct = product.copy(lastUpdated = System.currentTimeMillis())
                viewModel.repository.updateProduct(normalizedProduct)
                viewModel._uiMessage.emit("محصول با موفقیت بروزرسانی شد.")
                onSuccess()
                val urlToCheck = viewModel._syncUrl.value.trim()
                // A URL that is only a bare scheme prefix counts as unset, so no sync is
                // attempted.
                if (urlToCheck.isNotBlank() && urlToCheck != "https://" && urlToCheck != "http://") {
                    viewModel.performOnlineSyncSuspend(true)
                }
            } catch (e: Exception) {
                viewModel._uiMessage.emit("خطا در بروزرسانی محصول: ${e.message}")
            }
        }
    }

fun AppViewModel.updateProduct(product: Product, onSuccess: () -> Unit = {}) {
    viewModelScope.launch { UpdateProductBlock(product, this@updateProduct, onSuccess).invoke() }
}
