/*
 * A no-argument function object that permanently deletes one transaction by its id through the
 * view model, then shows a short confirmation toast.
 */
package com.example.ui

import android.content.Context
import com.example.data.model.Transaction
import com.example.ui.viewmodel.AppViewModel

internal class DeleteTransactionAction(
    private val viewModel: AppViewModel,
    private val tx: Transaction,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteTransactionPermanently(tx.id)
        android.widget.Toast.makeText(context, "سند مالی به طور کامل پاک شد.", android.widget.Toast.LENGTH_SHORT).show()
    }
}
