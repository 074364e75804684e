/*
 * A no-argument function object that restores one transaction by its id through the view model,
 * then shows a short confirmation toast.
 */
package com.example.ui

import android.content.Context
import com.example.data.model.Transaction
import com.example.ui.viewmodel.AppViewModel

internal class RestoreTransactionAction(
    private val viewModel: AppViewModel,
    private val tx: Transaction,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.restoreTransaction(tx.id)
        android.widget.Toast.makeText(context, "سند با موفقیت بازیابی شد.", android.widget.Toast.LENGTH_SHORT).show()
    }
}
