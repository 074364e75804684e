/*
 * Tests the view model's balance SMS and its PDF exports. sendBalanceSms normalizes the customer's
 * phone. It sends the text straight through SmsManager when SEND_SMS is granted, and otherwise
 * opens a messaging app with an ACTION_SENDTO intent; Robolectric shadows record both outcomes.
 * The report test seeds customers, transactions and products and waits for the balance list to
 * settle. It then calls each export, reads the written file, counts its pages and checks that a
 * share chooser holding a PDF send intent was started. A report whose output folder cannot be
 * written returns null and gives an error message.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.telephony.SmsManager
import com.example.data.dao.CustomerWithBalance
import com.example.data.model.Customer
import com.example.data.model.Product
import com.example.data.model.Transaction
import com.example.ui.viewmodel.addCustomerSuspend
import com.example.ui.viewmodel.exportCustomerStatement
import com.example.ui.viewmodel.exportCustomersReport
import com.example.ui.viewmodel.exportPriceList
import com.example.ui.viewmodel.sendBalanceSms
import com.example.util.JalaliHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The balance SMS and the PDF reports. */
@RunWith(RobolectricTestRunner::class)
class SmsAndReportsTest {
    /**
     * The SMS text carries today's Jalali date, so the expected texts are built with the same
     * helper.
     */
    private fun today() = JalaliHelper.getJalaliDate(System.currentTimeMillis())

    @Test fun balanceSmsIsSentDirectlyWhenPermitted() = TestApp().use { app ->
        shadowOf(app.context).grantPermissions(Manifest.permission.SEND_SMS)
        // Adding the customer with a 120000 debt gives the first message; the SMS gives the
        // second.
        app.vm.await { addCustomerSuspend("رضا", " +۹۸ (912) ۰۰۰-۱۲۳۴", 0, null, "", 120000, "DEBT") }
        idleUntil { app.vm.customersWithBalance.value.singleOrNull()?.balance == 120000L }
        app.vm.sendBalanceSms(app.vm.customersWithBalance.value.single(), app.context)
        idleUntil { app.messages.size == 2 }
        // The phone is normalized: Persian digits become ASCII, spaces, parentheses and the dash
        // are dropped, and the leading + stays, giving +989120001234.
        assertEquals("پیامک تسویه با موفقیت به شماره +989120001234 ارسال شد.", app.messages[1])
        val sms = shadowOf(app.context.getSystemService(SmsManager::class.java))
        val text = "رضا عزیز، مانده حساب شما تا تاریخ ${today()} مبلغ ۱۲۰,۰۰۰ تومان (بدهکار) است.\nفروشگاه"
        // The text may be sent as one message or split into parts, so whichever the shadow
        // recorded is read, with the parts joined back together.
        val sent = sms.lastSentTextMessageParams?.let { it.destinationAddress to it.text }
            ?: sms.lastSentMultipartTextMessageParams.let { it.destinationAddress to it.parts.joinToString("") }
        assertEquals("+989120001234" to text, sent)
        assertNull(shadowOf(app.context).nextStartedActivity)
    }

    @Test fun balanceSmsRefusesBadNumbersElseOpensMessagingApp() = TestApp().use { app ->
        fun customer(phone: String, balance: Long) = CustomerWithBalance(7, "سارا", phone, 0, "", "", 0, -balance, balance, null, null, "system", null)
        // The store name set here ends the text in place of the default signature seen in the
        // first test.
        app.vm._storeName.value = "بقالی نمونه"
        // A whitespace-only phone is reported as missing; the next call, with no digits at all, is
        // reported as invalid.
        app.vm.sendBalanceSms(customer("  ", 0), app.context)
        app.vm.sendBalanceSms(customer("تلفن ندارد", 0), app.context)
        // Without the permission the app opens a messaging app. The phone becomes 09121112233, and
        // a balance of -5000 is shown as 5,000 with a different label than a positive balance
        // gets.
        app.vm.sendBalanceSms(customer("۰۹۱۲ ۱۱۱ ۲۲۳۳", -5000), app.context)
        idleUntil { app.messages.size == 3 }
        assertEquals(listOf("شماره تلفن مشتری وارد نشده است.", "شماره تلفن مشتری معتبر نیست.", "برنامه پیامک جهت ارسال پیامک باز شد."), app.messages)
        val intent = shadowOf(app.context).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SENDTO, "smsto:09121112233"), listOf(intent.action, intent.dataString))
        assertEquals("سارا عزیز، مانده حساب شما تا تاریخ ${today()} مبلغ ۵,۰۰۰ تومان (بستانکار) است.\nبقالی نمونه", intent.getStringExtra("sms_body"))
        // Nothing went through SmsManager.
        assertNull(shadowOf(app.context.getSystemService(SmsManager::class.java)).lastSentTextMessageParams)
    }

    @Test fun pdfReportsFromAppData() = TestApp().use { app ->
        val vm = app.vm
        val first = vm.await {
            // Twenty live customers plus one deleted one; the report lists only the live ones.
            val ids = (1..20).map { repository.insertCustomer(Customer(name = "مشتری $it", phone = "0912$it")).toInt() }
            repository.insertCustomer(Customer(name = "حذف شده", phone = "", isDeleted = true))
            suspend fun tx(customer: Int, type: String, deleted: Boolean = false, year: String = "۱۴۰۵") = repository.insertTransaction(
                Transaction(customerId = customer, type = type, amount = 1000, description = "", jalaliDate = "۱۴۰۵/۰۱/۰۱", isDeleted = deleted, fiscalYear = year))
            // 15 rows fill the statement's first page; the deleted row, last year's and another customer's stay out
            repeat(15) { tx(ids[0], if (it % 3 == 0) "SETTLEMENT" else "DEBT") }
            // These three rows must stay out of the first customer's statement and balance: one is
            // deleted, one is in ۱۴۰۴, and one belongs to the second customer.
            tx(ids[0], "DEBT", deleted = true); tx(ids[0], "DEBT", year = "۱۴۰۴"); tx(ids[1], "DEBT")
            // 19 rows fill a price-list page
            repeat(19) { repository.insertProduct(Product(name = "کالا $it", category = "لبنیات", salePrice = 1000L * it, prevPrice = 900)) }
            repository.insertProduct(Product(name = "نان", category = "نانوایی", salePrice = 3000))
            repository.insertProduct(Product(name = "کهنه", category = "لبنیات", isDeleted = true))
            ids[0]
        }
        // Of the 15 rows, those with it = 0, 3, 6, 9 and 12 are settlements, so the balance is 10
        // × 1000 − 5 × 1000 = 5000. Waiting for this value makes sure the list is complete before
        // exporting.
        idleUntil { vm.customersWithBalance.value.size == 20 && vm.customersWithBalance.value.any { it.id == first && it.balance == 5000L } }
        fun pages(file: File?): Int {
            // ISO-8859-1 maps each byte to one character, so the raw PDF can be searched as text.
            val pdf = file!!.readBytes().toString(Charsets.ISO_8859_1)
            assertTrue(pdf.startsWith("%PDF"))
            // Each export must start a chooser wrapping an ACTION_SEND of application/pdf. Taking
            // it here also removes it from the queue before the next export.
            val chooser = shadowOf(app.context).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(listOf(Intent.ACTION_SEND, "application/pdf"), listOf(send.action, send.type))
            // Counts page objects; the lookahead skips the /Pages tree node.
            return Regex("/Type /Page(?!s)").findAll(pdf).count()
        }
        val statementOf = vm.customersWithBalance.value.first { it.id == first }
        assertEquals(5000L, statementOf.balance)
        // 20 customers need two pages. The 15 statement rows and the 19 live dairy products each
        // fit on one page, and all 20 live products need two.
        assertEquals(2, pages(vm.await { exportCustomersReport(app.context) }))
        assertEquals(1, pages(vm.await { exportCustomerStatement(app.context, statementOf) }))
        assertEquals(1, pages(vm.await { exportPriceList(app.context, "لبنیات") }))
        assertEquals(2, pages(vm.await { exportPriceList(app.context, "همه") }))
        // a report that can't be written is refused
        File(app.context.cacheDir, "reports").deleteRecursively()
        // A plain file now sits where the reports folder should be, so writing the next report
        // fails.
        File(app.context.cacheDir, "reports").writeText("")
        assertNull(vm.await { exportCustomersReport(app.context) })
        assertNull(shadowOf(app.context).nextStartedActivity)
        idleUntil { app.messages.size == 5 }
        // Four successful exports are followed by the one failure.
        assertEquals(List(4) { "گزارش PDF آماده شد." } + "خطا در ساخت گزارش PDF.", app.messages)
    }
}
