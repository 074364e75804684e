/*
 * Builds PDF reports from a single snapshot of repository data, has PdfReportHelper write each
 * file on the IO dispatcher, and hands the file to a share chooser through shareReport. Customer
 * reports use the fiscal year that is active at the moment of the call.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.data.dao.CustomerWithBalance
import com.example.util.PdfReportHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.io.File

/** All customers with their balances in the active fiscal year. */
suspend fun AppViewModel.exportCustomersReport(context: Context): File? {
    // first() takes the current list and stops collecting, so later changes do not reach the
    // report.
    val customers = repository.getCustomersWithBalance(_activeFiscalYear.value).first()
    return shareReport(context, withContext(Dispatchers.IO) { PdfReportHelper.generateCustomersPdfReport(context, _storeName.value, customers) })
}

/** One customer's statement with the transactions of the active fiscal year. */
suspend fun AppViewModel.exportCustomerStatement(context: Context, customer: CustomerWithBalance): File? {
    val transactions = repository.getTransactionsForCustomer(customer.id, _activeFiscalYear.value).first()
    return shareReport(context, withContext(Dispatchers.IO) { PdfReportHelper.generateSingleCustomerPdfReport(context, _storeName.value, customer, transactions) })
}

/** The price list of one category, or of every product for "همه". */
suspend fun AppViewModel.exportPriceList(context: Context, category: String): File? {
    // The category match ignores case.
    val products = repository.getAllProductsDirect().filter { category == "همه" || it.category.equals(category, ignoreCase = true) }
    return shareReport(context, withContext(Dispatchers.IO) { PdfReportHelper.generateProductsPdfReport(context, _storeName.value, category, products) })
}

private suspend fun AppViewModel.shareReport(context: Context, file: File?): File? {
    // A null file from the helper stops here, with an error message and no chooser.
    if (file == null) {
        _uiMessage.emit("خطا در ساخت گزارش PDF.")
        return null
    }
    // The authority must match a FileProvider declared for this package, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an Activity.
    context.startActivity(Intent.createChooser(send, "ارسال گزارش").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    _uiMessage.emit("گزارش PDF آماده شد.")
    return file
}
