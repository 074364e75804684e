/*
 * Drives the trash bin end to end. Rows are inserted straight through the repository on
 * viewModelScope. Deleted rows are then restored or deleted for good, either by clicking tagged
 * nodes on the trash screen or by calling the action objects and JSON helpers directly. A
 * ShopServer sync covers deletions that cross devices. Each step waits with idleUntil on the
 * ViewModel's flows before it checks toasts, repository rows, recycle bin items, the recycle
 * directory and the deleted_transactions set in prefs.
 */
package com.example

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.data.model.Customer
import com.example.data.model.Transaction
import com.example.ui.DeleteTransactionAction
import com.example.ui.PermanentDeleteCustomerAction
import com.example.ui.RestoreTransactionAction
import com.example.ui.deleteJsonAction
import com.example.ui.restoreJsonAction
import com.example.ui.viewmodel.AppViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The trash bin (deleted rows) and the JSON recycle bin of rows deleted for good. */
@RunWith(RobolectricTestRunner::class)
class TrashBinTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Reads the deleted_transactions string set, in which each entry is a JSON object, and returns
     * the ids it holds.
     */
    private fun deletedTxIds(vm: AppViewModel) =
        vm.prefs.getStringSet("deleted_transactions", emptySet())!!.map { JSONObject(it).getInt("id") }.toSet()

    /**
     * The sign picks the type: tx(sara, -5000, true) gives a SETTLEMENT of 5000 deleted by admin
     * at 5, and a positive amount gives a DEBT. deletedBy and deletedAt stay null unless deleted
     * is true.
     */
    private fun tx(customerId: Int, amount: Long, deleted: Boolean, description: String = "") = Transaction(
        customerId = customerId, type = if (amount > 0) "DEBT" else "SETTLEMENT", amount = kotlin.math.abs(amount),
        description = description, jalaliDate = "۱۴۰۵/۰۹/۲۰", isDeleted = deleted, deletedBy = "admin".takeIf { deleted }, deletedAt = 5L.takeIf { deleted })

    @Test fun trashScreenRestoresAndDeletesForGood() {
        launchMain().use { scenario ->
            lateinit var vm: AppViewModel
            scenario.onActivity { vm = it.viewModel }
            // Reza is inserted already deleted, with one deleted debt. Sara is live, with one
            // deleted settlement. The trash therefore holds one customer and two transactions.
            val ids = vm.await {
                val reza = repository.insertCustomer(Customer(name = "رضا", phone = "0912", isDeleted = true, deletedBy = "admin", deletedAt = 1L)).toInt()
                val sara = repository.insertCustomer(Customer(name = "سارا", phone = "")).toInt()
                listOf(reza, repository.insertTransaction(tx(reza, 120000, true, "خرید")).toInt(), repository.insertTransaction(tx(sara, -5000, true)).toInt())
            }
            val (reza, rezaTx, saraTx) = ids
            // Waits until both deleted transactions and Sara's single live balance row have been
            // emitted, so the trash screen shows them when it opens.
            idleUntil { vm.deletedTransactions.value.size == 2 && vm.customersWithBalance.value.size == 1 }
            compose.onNodeWithText("سطل بازیافت").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("حساب: سارا (تسویه حساب (-))").assertExists()
            compose.onNodeWithTag("perm_delete_tx_$saraTx").assertTextEquals("حذف کامل")
            compose.onNodeWithTag("restore_tx_$saraTx").assertTextEquals("بازیابی ↺")

            // Restoring a customer also restores his transactions. The deleted list drops from two
            // to one, leaving only Sara's settlement, and both of Reza's rows read isDeleted
            // false.
            compose.onNodeWithTag("restore_cust_$reza").performClick()
            assertEquals("حساب رضا و تراکنش\u200cهایش با موفقیت بازیابی شدند.", ShadowToast.getTextOfLatestToast())
            idleUntil { vm.deletedCustomers.value.isEmpty() && vm.deletedTransactions.value.size == 1 }
            assertEquals(listOf(false, false), vm.await { listOf(repository.getCustomerById(reza)!!.isDeleted, repository.getTransactionById(rezaTx)!!.isDeleted) })

            // A permanent delete removes the row, records its id in deleted_transactions and adds
            // one recycle bin item.
            compose.onNodeWithTag("perm_delete_tx_$saraTx").performClick()
            assertEquals("سند مالی به طور کامل پاک شد.", ShadowToast.getTextOfLatestToast())
            idleUntil { vm.recycleBinItems.value.size == 1 }
            assertNull(vm.await { repository.getTransactionById(saraTx) })
            assertEquals(setOf(saraTx), deletedTxIds(vm))
            val item = vm.recycleBinItems.value.single()
            // The detail joins type, amount with Persian digit grouping, toman and the
            // description. Sara's empty description leaves the text ending in a dash and a space.
            assertEquals(listOf("transaction", saraTx, "سارا", "تسویه حساب ۵,۰۰۰ تومان - "), listOf(item.fileType, item.id, item.name, item.detail))
            compose.waitForIdle()
            compose.onNodeWithText("سند مالی").assertExists()

            // Restore buttons are tagged by file name. Restoring brings the settlement back live
            // with its amount and type, and takes its id out of deleted_transactions.
            compose.onNodeWithTag("restore_json_${item.fileName}").performClick()
            assertEquals("سارا با موفقیت بازیابی شد.", ShadowToast.getTextOfLatestToast())
            idleUntil { vm.recycleBinItems.value.isEmpty() }
            val back = vm.await { repository.getTransactionById(saraTx) }!!
            assertEquals(listOf(false, 5000L, "SETTLEMENT"), listOf(back.isDeleted, back.amount, back.type))
            assertEquals(emptySet<Int>(), deletedTxIds(vm))
        }
    }

    /**
     * Reza has a live 1000 debt and a deleted 400 settlement. In the destructuring, other is the
     * id of Sara's 700 debt and softTx the id of her deleted 300.
     */
    @Test fun actionsKeepJsonRecordsNewestFirst() = TestApp().use { app ->
        val vm = app.vm
        val ctx = app.context
        val customer = Customer(name = "رضا", phone = "0912")
        val (reza, other, softTx) = vm.await {
            val reza = repository.insertCustomer(customer).toInt()
            repository.insertTransaction(tx(reza, 1000, false))
            repository.insertTransaction(tx(reza, -400, true))
            val other = repository.insertCustomer(Customer(name = "سارا", phone = "")).toInt()
            listOf(reza, repository.insertTransaction(tx(other, 700, false, "نان")).toInt(), repository.insertTransaction(tx(other, 300, true)).toInt())
        }
        // Deleting Reza for good removes him and both his transactions. It puts both transaction
        // ids into deleted_transactions and leaves one customer item whose detail counts those 2
        // documents.
        PermanentDeleteCustomerAction(vm, customer.copy(id = reza), ctx)()
        assertEquals("حساب رضا برای همیشه حذف گردید.", ShadowToast.getTextOfLatestToast())
        idleUntil { vm.recycleBinItems.value.size == 1 }
        assertNull(vm.await { repository.getCustomerById(reza) })
        assertTrue(vm.await { db.transactionDao().getAllTransactionsUnfiltered() }.none { it.customerId == reza })
        assertEquals(listOf("customer", "رضا", "تلفن: 0912 | 2 سند"), vm.recycleBinItems.value.single().let { listOf(it.fileType, it.name, it.detail) })
        assertEquals(2, deletedTxIds(vm).size)

        // Only the id comes from softTx; the other fields are tx() defaults.
        RestoreTransactionAction(vm, tx(0, 0, true).copy(id = softTx), ctx)()
        assertEquals("سند با موفقیت بازیابی شد.", ShadowToast.getTextOfLatestToast())
        idleUntil { vm.deletedTransactions.value.isEmpty() }
        DeleteTransactionAction(vm, tx(0, 0, false).copy(id = other), ctx)()
        idleUntil { vm.recycleBinItems.value.size == 2 }
        // Items are newest first, so the transaction deleted just now comes before Reza's earlier
        // customer item.
        val (txItem, custItem) = vm.recycleBinItems.value
        assertEquals(listOf("transaction" to other, "customer" to reza), listOf(txItem.fileType to txItem.id, custItem.fileType to custItem.id))
        assertEquals("خرید نسیه ۷۰۰ تومان - نان", txItem.detail)

        deleteJsonAction(vm, txItem, ctx)()
        assertEquals("سارا برای همیشه از سطل بازیافت حذف شد.", ShadowToast.getTextOfLatestToast())
        idleUntil { vm.recycleBinItems.value.size == 1 }
        assertNull(vm.await { repository.getTransactionById(other) })

        // Restoring Reza's record brings both his transactions back live: his balance of 600 is
        // the 1000 debt less the 400 settlement. His ids leave deleted_transactions while other's
        // stays, and the recycle directory ends up empty.
        restoreJsonAction(vm, custItem, ctx)()
        assertEquals("رضا با موفقیت بازیابی شد.", ShadowToast.getTextOfLatestToast())
        idleUntil { vm.recycleBinItems.value.isEmpty() && vm.customersWithBalance.value.any { it.id == reza && it.balance == 600L } }
        assertEquals(2, vm.customersWithBalance.value.size)
        assertEquals(setOf(other), deletedTxIds(vm))
        assertEquals(0, vm.recycleDir.listFiles()!!.size)
    }

    /**
     * Another device reports the same customer id as deleted. Syncing then drops the local recycle
     * bin item together with its file.
     */
    @Test fun serverDeletionDropsCustomerRecord() = ShopServer().use { server ->
        TestApp(server.syncUrl).use { app ->
            val vm = app.vm
            val id = vm.await { repository.insertCustomer(Customer(name = "رضا", phone = "0912")).toInt() }
            vm.deleteCustomerPermanently(id)
            idleUntil { vm.recycleBinItems.value.size == 1 }
            server.post(JSONObject().put("action", "sync").put("secret_key", "shop-key").put("deleted_customers", JSONArray().put(id)))
            assertTrue(vm.await { performOnlineSyncSuspend(false) })
            assertEquals(emptyList<Any>(), vm.recycleBinItems.value)
            assertEquals(0, vm.recycleDir.listFiles()!!.size)
        }
    }

    /** A customer deleted for good is deleted on the server too; his record restored while the server is down revives him there. */
    @Test fun customerDeletedForGoodReachesTheServer() = ShopServer().use { server ->
        TestApp(server.syncUrl).use { app ->
            val vm = app.vm
            // device() syncs as a second device that sends nothing, so its reply shows the
            // server's current lists. names() reads the name of each object in one array of that
            // reply.
            fun device() = server.post(JSONObject().put("action", "sync").put("secret_key", "shop-key"))
            fun names(json: JSONObject, key: String) = json.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
            val (reza, sara) = vm.await { listOf("رضا", "سارا").map { repository.insertCustomer(Customer(name = it, phone = "")).toInt() } }
            assertTrue(vm.await { performOnlineSyncSuspend(false) })
            // After the delete and a sync, the server lists only Sara and reports Reza's id under
            // deleted_customers.
            var job = vm.deleteCustomerPermanently(reza)
            idleUntil { job.isCompleted }
            assertTrue(vm.await { performOnlineSyncSuspend(false) })
            assertEquals(listOf("سارا"), vm.await { repository.getAllCustomersUnfiltered() }.map { it.name })
            val seen = device()
            assertEquals(listOf("سارا"), names(seen, "customers"))
            assertEquals(reza, seen.getJSONArray("deleted_customers").getInt(0))

            // A server closed at once leaves an address with no listener, so Sara is deleted and
            // then restored while no sync can reach a server.
            val down = ShopServer().apply { close() }
            vm._syncUrl.value = down.syncUrl
            job = vm.deleteCustomerPermanently(sara)
            idleUntil { job.isCompleted && vm.recycleBinItems.value.size == 1 }
            job = vm.restoreRecycleItem(vm.recycleBinItems.value.single())
            idleUntil { job.isCompleted }
            vm._syncUrl.value = server.syncUrl
            // Syncing with the live server again keeps Sara, both locally and in what the server
            // returns.
            assertTrue(vm.await { performOnlineSyncSuspend(false) })
            assertEquals(listOf("سارا"), vm.await { repository.getAllCustomersUnfiltered() }.map { it.name })
            assertEquals(listOf("سارا"), names(device(), "customers"))
        }
    }
}
