/*
 * Applies a percentage increase or decrease to the sale price of every non-deleted product in one
 * category, or in all categories, and reports the outcome through the view model's UI message
 * flow. run checks its input, loads products from the repository, rounds each new price to the
 * requested number of trailing zeros and saves it with the old price kept in prevPrice. After
 * every product is saved, it calls onSuccess and then starts an online sync only when a real sync
 * URL is set.
 */
package com.example.ui.viewmodel

import kotlin.math.pow

internal class BulkUpdatePricesSuspend(
    private val percentage: Double,
    private val viewModel: AppViewModel,
    private val category: String,
    private val roundZeros: Int,
    private val onSuccess: () -> Unit,
    private val isIncrease: Boolean
) {
    suspend fun run() {

        try {
            // A zero or negative percentage stops the run before any product is read, so the
            // direction always comes from isIncrease and never from the sign.
            if (percentage <= 0.0) {
                viewModel._uiMessage.emit("لطفاً درصد معتبری وارد کنید.")
                return
            }

            val allProducts = viewModel.repository.getAllProductsDirect()
            // The special category string selects every non-deleted product whatever its category.
            // Any other value is compared case-insensitively.
            val filteredProducts = if (category == "همه") {
                allProducts.filter { !it.isDeleted }
            } else {
                allProducts.filter { !it.isDeleted && it.category.equals(category, ignoreCase = true) }
            }

            if (filteredProducts.isEmpty()) {
                viewModel._uiMessage.emit("هیچ محصولی در این دسته جهت تغییر قیمت یافت نشد.")
                return
            }

            // roundZeros 2 gives a step of 100 and roundZeros 0 gives 1. A price of 12345 raised
            // by 10% is 13579.5, which becomes 13600 with step 100 or 13580 with step 1.
            val roundingStep = 10.0.pow(roundZeros).toLong()

            filteredProducts.forEach { prod ->
                val originalPrice = prod.salePrice
                val newPrice = if (isIncrease) {
                    originalPrice.toDouble() * (1.0 + (percentage / 100.0))
                } else {
                    originalPrice.toDouble() * (1.0 - (percentage / 100.0))
                }

                var finalNewPrice = if (roundingStep > 1L) {
                    Math.round(newPrice / roundingStep) * roundingStep
                } else {
                    Math.round(newPrice)
                }

                // Ensure price is never negative
                finalNewPrice = finalNewPrice.coerceAtLeast(0L)

                // The copy keeps every other field and records the price before this change, so a
                // later run overwrites prevPrice again.
                val updatedProd = prod.copy(
                    salePrice = finalNewPrice,
                    prevPrice = originalPrice,
                    lastUpdated = System.currentTimeMillis()
                )
                viewModel.repository.updateProduct(updatedProd)
            }

            viewModel._uiMessage.emit("تغییر قیمت گروهی با موفقیت روی ${filteredProducts.size} کالا اعمال شد.")
            onSuccess()
            // A blank URL, or one that is only a bare scheme, skips the sync. Any exception thrown
            // before this point skips onSuccess and is shown as a message instead.
            val currentUrl = viewModel._syncUrl.value.trim()
            if (currentUrl.isNotBlank() && currentUrl != "https://" && currentUrl != "http://") {
                 viewModel.performOnlineSyncSuspend(true)
            }
        } catch (e: Exception) {
            viewModel._uiMessage.emit("خطا در تغییر گروهی قیمت‌ها: ${e.message}")
        }
    }
}
