/*
 * Wraps a permanent customer deletion as a no-argument function, so it can be passed directly as a
 * click callback.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast
import com.example.data.model.Customer
import com.example.ui.viewmodel.AppViewModel

/**
 * Deletes a customer permanently and shows a short confirmation toast.
 */
class PermanentDeleteCustomerAction(
    private val viewModel: AppViewModel,
    private val customer: Customer,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteCustomerPermanently(customer.id)
        // The toast appears right after the request and names the customer captured at
        // construction.
        Toast.makeText(context, "حساب ${customer.name} برای همیشه حذف گردید.", Toast.LENGTH_SHORT).show()
    }
}
