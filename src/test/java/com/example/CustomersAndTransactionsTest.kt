/*
 * Robolectric tests for customers and transactions through AppViewModel. customers and txs read
 * the unfiltered tables, with transactions sorted by id so destructuring follows insertion order.
 * say runs a suspend action and returns the one user message it emitted. The tests cover input
 * checks and trimming, balances and selection filtered by the active fiscal year, transaction
 * edits with their recycle-bin record, reporting of a failed sync, and an edit beating another
 * device's stale copy on a test sync server.
 */
package com.example

import com.example.data.model.Customer
import com.example.data.model.Transaction
import com.example.data.model.User
import com.example.ui.viewmodel.AppViewModel
import com.example.ui.viewmodel.addCustomerSuspend
import com.example.ui.viewmodel.addDebtTransactionSuspend
import com.example.ui.viewmodel.addSettlementTransaction
import com.example.ui.viewmodel.editTransaction
import com.example.ui.viewmodel.setCurrentUser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket

/** Customers with balances per fiscal year, and debts, settlements and edits. */
@RunWith(RobolectricTestRunner::class)
class CustomersAndTransactionsTest {
    private fun AppViewModel.customers() = await { repository.getAllCustomersUnfiltered() }
    private fun AppViewModel.txs() = await { db.transactionDao().getAllTransactionsUnfiltered() }.sortedBy { it.id }

    /** Runs [job] and returns the one message it emitted. */
    private fun TestApp.say(job: suspend AppViewModel.() -> Unit): String {
        // Fails if the action emits no message or more than one.
        val n = messages.size
        vm.await(job)
        idleUntil { messages.size > n }
        assertEquals(n + 1, messages.size)
        return messages.last()
    }

    @Test fun addCustomersAndListTheirBalancesPerFiscalYear() = TestApp().use { app ->
        val vm = app.vm
        // This user's username becomes createdBy on the rows added below.
        vm.setCurrentUser(User(id = 3, username = "sara", password = "p", role = "USER"))
        // A name that is blank after trimming is refused, and nothing is stored.
        assertEquals("لطفاً نام شخص را وارد کنید.", app.say { addCustomerSuspend(" ", "1", 0, null, "", 500, "DEBT") })
        assertEquals(emptyList<Any>(), vm.customers() + vm.txs())

        val ok = "مشتری با موفقیت ثبت شد."
        // Inputs are trimmed. An opening amount of 0 creates no transaction, so only the second
        // customer gets one.
        assertEquals(ok, app.say { addCustomerSuspend(" علی ", " 0912 ", 1000, null, " خوش‌حساب ", 0, "DEBT") })
        assertEquals(ok, app.say { addCustomerSuspend("رضا", "0935", 0, "VIP", "", 50000, "DEBT") })
        val (ali, reza) = vm.customers().sortedBy { it.id }
        assertEquals(listOf("علی", "0912", "خوش‌حساب", "", "sara", 1000L), listOf(ali.name, ali.phone, ali.note, ali.manualCategory, ali.createdBy, ali.maxDebtLimit))
        assertEquals(listOf("VIP", "sara"), listOf(reza.manualCategory, reza.createdBy))
        val opening = vm.txs().single()
        // The opening debt is stored with the active fiscal year and a fixed description.
        assertEquals(listOf(reza.id, "DEBT", 50000L, "مانده اولیه هنگام ثبت نام", "sara", "۱۴۰۵"),
            listOf(opening.customerId, opening.type, opening.amount, opening.description, opening.createdBy, opening.fiscalYear))

        // The list follows the active fiscal year
        fun balances() = vm.customersWithBalance.value.associate { it.name to it.balance }
        idleUntil { balances() == mapOf("رضا" to 50000L, "علی" to 0L) }
        // Switching year zeroes the balances but keeps both customers listed.
        vm._activeFiscalYear.value = "۱۴۰۴"
        idleUntil { balances() == mapOf("رضا" to 0L, "علی" to 0L) }
        // This value counts every year, so the totals return.
        vm._activeFiscalYear.value = "همه"
        idleUntil { balances() == mapOf("رضا" to 50000L, "علی" to 0L) }

        // The selected customer and its transactions
        vm.selectCustomer(reza.id)
        // The selection follows the active year. In a year with no rows it shows balance 0 and no
        // transactions.
        idleUntil { vm.selectedCustomer.value?.name == "رضا" && vm.selectedCustomerTransactions.value.map { it.id } == listOf(opening.id) }
        vm._activeFiscalYear.value = "۱۴۰۴"
        idleUntil { vm.selectedCustomer.value?.balance == 0L && vm.selectedCustomerTransactions.value.isEmpty() }
        vm._activeFiscalYear.value = "۱۴۰۵"
        idleUntil { vm.selectedCustomerTransactions.value.size == 1 }
        // A null selection clears both the customer and its transactions.
        vm.selectCustomer(null)
        idleUntil { vm.selectedCustomer.value == null && vm.selectedCustomerTransactions.value.isEmpty() }
    }

    @Test fun debtsSettlementsAndEditsAreStoredAndListed() = TestApp().use { app ->
        val vm = app.vm
        // insertCustomer returns the new row id as a Long.
        val id = vm.await { repository.insertCustomer(Customer(name = "علی", phone = "")).toInt() }
        // Zero and negative amounts are refused by both debt and settlement, and nothing is
        // stored.
        assertEquals("مبلغ سند بدهی باید بزرگتر از صفر باشد.", app.say { addDebtTransactionSuspend(0, id, "x") })
        assertEquals("مبلغ تسویه باید بزرگتر از صفر باشد.", app.say { addSettlementTransaction(-5, id, "x") })
        assertEquals(emptyList<Transaction>(), vm.txs())

        // With no current user set, the debt is recorded as created by "system".
        assertEquals("سند بدهی جدید با موفقیت ثبت شد.", app.say { addDebtTransactionSuspend(1000, id, " نان ") })
        vm.setCurrentUser(User(id = 3, username = "sara", password = "p", role = "USER"))
        assertEquals("تسویه حساب با موفقیت ثبت شد.", app.say { addSettlementTransaction(400, id, "نقد") })
        val (debt, settle) = vm.txs()
        assertEquals(listOf(id, "DEBT", 1000L, "نان", "system", "۱۴۰۵"), listOf(debt.customerId, debt.type, debt.amount, debt.description, debt.createdBy, debt.fiscalYear))
        assertEquals(listOf("SETTLEMENT", 400L, "sara"), listOf(settle.type, settle.amount, settle.createdBy))
        // Balance is debts minus settlements: 1000 - 400 = 600.
        idleUntil { vm.customersWithBalance.value.singleOrNull()?.balance == 600L && vm.allTransactions.value.size == 2 }

        // editTransaction: refusals, then the edit with its editor and recycle-bin record
        assertEquals("مبلغ سند باید بزرگتر از صفر باشد.", app.say { editTransaction(debt.id, 0, "x", null) })
        assertEquals("سند یافت نشد.", app.say { editTransaction(999, 10, "x", null) })
        assertEquals("سند با موفقیت ویرایش شد.", app.say { editTransaction(debt.id, 1500, " نان و شیر ", null) })
        val edited = vm.txs()[0]
        // The edit trims the description, records the editor, and sets timestamp and lastUpdated
        // to the same new time. All other fields stay as they were.
        assertEquals(debt.copy(amount = 1500, description = "نان و شیر", editedBy = "sara", timestamp = edited.timestamp, lastUpdated = edited.timestamp), edited)
        // The recycle-bin record is named after the transaction id and holds the row with its new
        // amount.
        val record = File(app.context.filesDir, "recycle_bin").listFiles()!!.single { it.name.endsWith("_transaction_${debt.id}.json") }
        assertEquals(1500L, JSONObject(record.readText()).getJSONObject("row").getLong("amount"))
        // A row without a year takes the active one; the type may change
        val bare = vm.await { repository.insertTransaction(debt.copy(id = 0, fiscalYear = "")).toInt() }
        // A null type keeps the current type. Passing SETTLEMENT converts the row.
        app.say { editTransaction(bare, 200, "", "SETTLEMENT") }
        val fixed = vm.await { repository.getTransactionById(bare)!! }
        assertEquals(listOf("۱۴۰۵", "SETTLEMENT", 200L), listOf(fixed.fiscalYear, fixed.type, fixed.amount))

        // 1500 of debt minus settlements of 400 and 200 leaves 900.
        idleUntil { vm.allTransactions.value.map { it.amount }.sorted() == listOf(200L, 400L, 1500L) && vm.customersWithBalance.value[0].balance == 900L }
        vm._activeFiscalYear.value = "۱۴۰۴"
        idleUntil { vm.allTransactions.value.isEmpty() }
    }

    @Test fun aConfiguredServerThatFailsKeepsTheRowAndSaysSo() {
        // The socket is closed as soon as its free port is known, so nothing listens there and
        // every sync attempt fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        TestApp(syncUrl = "http://127.0.0.1:$closedPort/sync.php").use { app ->
            val vm = app.vm
            val id = vm.await { repository.insertCustomer(Customer(name = "علی", phone = "")).toInt() }
            val debtMsg = app.say { addDebtTransactionSuspend(1000, id, "") }
            // The failure message carries the error detail after the fixed prefix.
            assertTrue(debtMsg, debtMsg.startsWith("سند بدهی در دستگاه ثبت شد، اما همگام‌سازی با سرور ناموفق بود: "))
            assertTrue(debtMsg.length > "سند بدهی در دستگاه ثبت شد، اما همگام‌سازی با سرور ناموفق بود: ".length)
            assertTrue(app.say { addSettlementTransaction(100, id, "") }.startsWith("تسویه حساب در دستگاه ثبت شد، اما همگام‌سازی با سرور ناموفق بود: "))
            val txId = vm.txs()[0].id
            assertTrue(app.say { editTransaction(txId, 50, "", null) }.startsWith("سند در دستگاه ویرایش شد، اما همگام\u200Cسازی با سرور ناموفق بود: "))
            // Both rows stay on the device with their local amounts despite the failed sync.
            assertEquals(listOf(50L, 100L), vm.txs().map { it.amount })

            // A bare scheme counts as no server: nothing is sent
            vm._syncUrl.value = "https://"
            assertEquals("سند بدهی جدید با موفقیت ثبت شد.", app.say { addDebtTransactionSuspend(10, id, "") })
            assertEquals("تسویه حساب با موفقیت ثبت شد.", app.say { addSettlementTransaction(10, id, "") })
        }
    }

    @Test fun anEditWinsOverAnotherDevicesStaleCopy() = ShopServer().use { server ->
        TestApp(syncUrl = server.syncUrl).use { app ->
            val id = app.vm.await { repository.insertCustomer(Customer(name = "علی", phone = "")).toInt() }
            assertEquals("سند بدهی جدید با موفقیت ثبت و با سرور همگام شد.", app.say { addDebtTransactionSuspend(1000, id, "") })
            // Each call posts a sync request and returns the server's reply.
            val sync = { txs: JSONArray -> server.post(JSONObject().put("action", "sync").put("secret_key", "shop-key").put("transactions", txs)) }
            // Uploading nothing fetches the server copy of the debt, kept as another device's
            // unedited version.
            val stale = sync(JSONArray()).getJSONArray("transactions").getJSONObject(0)
            // Makes sure the edit's time is later than the copy's.
            Thread.sleep(2)
            assertEquals("سند با موفقیت ویرایش و با سرور همگام شد.", app.say { editTransaction(stale.getInt("id"), 1500, "", null) })
            // The other device uploads its unedited copy and must receive the edit back
            assertEquals(1500L, sync(JSONArray().put(stale)).getJSONArray("transactions").getJSONObject(0).getLong("amount"))
        }
    }
}
