/*
 * Tests the view model's online sync against a ShopServer started for each test, with TestApp
 * pointed at its syncUrl. Another device is played by posting a sync request with the shop key
 * straight to the server. Its reply shows what the server holds, and the rows it sends are pulled
 * down on the app's next sync. The tests cover the round trip of rows, deletions and settings, the
 * prefs list of pending transaction deletions, and the server check that guards actions. They also
 * cover how a failed sync reports its reason through _lastSyncError and the user messages.
 */
package com.example

import com.example.ui.viewmodel.SyncCheckDialogState
import com.example.ui.viewmodel.addCustomerSuspend
import com.example.ui.viewmodel.addDebtTransactionSuspend
import com.example.ui.viewmodel.checkServerConnection
import com.example.ui.viewmodel.deleteUser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /** Another device of the shop syncs [rows] and gets the server's reply. */
    private fun ShopServer.device(rows: JSONObject = JSONObject()) = post(rows.put("action", "sync").put("secret_key", "shop-key"))

    /**
     * Reads the array under key as strings, either the elements themselves or one field of each
     * object when field is given, so numbers come back as text such as "120000".
     */
    private fun JSONObject.strings(key: String, field: String? = null) = getJSONArray(key).let { a ->
        (0 until a.length()).map { if (field == null) a.get(it).toString() else a.getJSONObject(it).get(field).toString() }
    }

    /** Local rows and deletions go up; another device's rows, its deletion and the store settings come down;
     *  a customer the app knows comes back on the next sync and is updated. */
    @Test fun syncRoundTrip() = ShopServer().use { server ->
        TestApp(syncUrl = server.syncUrl).use { app ->
            val vm = app.vm
            // One customer with a 120000 debt is stored locally before any sync.
            vm.await { addCustomerSuspend("رضا", "0912", 0, null, "", 120000, "DEBT") }
            assertTrue(vm.await { performOnlineSyncSuspend(false) })
            // An empty sync from the other device sends nothing and returns what the server now
            // holds.
            val up = server.device()
            assertEquals(listOf("رضا"), up.strings("customers", "name"))
            assertEquals(listOf("120000"), up.strings("transactions", "amount"))

            // This is one second ahead of now, so the other device's rows are newer than anything
            // the app wrote.
            val now = System.currentTimeMillis() + 1000
            server.post(JSONObject().put("action", "save_settings").put("secret_key", "shop-key")
                .put("settings", JSONObject().put("store_name", "فروشگاه نمونه").put("bad_debtor_days", 45)))
            // The other device edits رضا's phone and adds customer 50 with a 3000 debt, plus a
            // product, a category, a user and a chat message. It also deletes transaction 1, the
            // app's own 120000 debt.
            server.device(JSONObject(mapOf(
                "customers" to JSONArray().put(up.getJSONArray("customers").getJSONObject(0).put("phone", "0935").put("lastUpdated", now))
                    .put(JSONObject(mapOf("id" to 50, "name" to "مریم", "phone" to "0911", "lastUpdated" to now))),
                "transactions" to JSONArray().put(JSONObject(mapOf("id" to 50, "customerId" to 50, "type" to "DEBT", "amount" to 3000,
                    "description" to "نان", "timestamp" to now, "fiscalYear" to "۱۴۰۵", "lastUpdated" to now))),
                "products" to JSONArray().put(JSONObject(mapOf("id" to 7, "name" to "نان", "salePrice" to 5000, "lastUpdated" to now))),
                "categories" to JSONArray().put(JSONObject(mapOf("id" to 3, "name" to "نانوایی"))),
                "users" to JSONArray().put(JSONObject(mapOf("id" to 9, "username" to "sara", "password" to "1", "role" to "USER"))),
                "chat_messages" to JSONArray().put(JSONObject(mapOf("sender" to "sara", "message" to "سلام", "timestamp" to now))),
                "deleted_transactions" to JSONArray().put(1)
            )))

            // performOnlineSync starts the sync and returns its job, and the test waits for the
            // job to complete instead of suspending.
            val job = vm.performOnlineSync(false)
            idleUntil { job.isCompleted }
            assertEquals("", vm._lastSyncError.value)
            val customers = vm.await { repository.getAllCustomersUnfiltered() }.associate { it.name to it.phone }
            assertEquals(mapOf("رضا" to "0935", "مریم" to "0911"), customers)
            // The deleted transaction is kept and flagged rather than removed.
            assertTrue(vm.await { repository.getTransactionById(1) }!!.isDeleted)
            // رضا drops to 0 because its only transaction is now deleted; مریم has the 3000 debt.
            idleUntil { vm.customersWithBalance.value.map { it.name to it.balance } == listOf("رضا" to 0L, "مریم" to 3000L) }
            idleUntil { vm.products.value.map { it.name } == listOf("نان") && vm.categories.value.map { it.name } == listOf("نانوایی") }
            idleUntil { vm.chatMessages.value.map { it.sender to it.message } == listOf("sara" to "سلام") }
            val sara = vm.await { repository.getUserByUsername("sara") }!!
            assertEquals("فروشگاه نمونه", vm._storeName.value)
            // The bad_debtor_days setting lands in prefs.
            assertEquals(45, vm.prefs.getInt("bad_debtor_days", 0))

            // The app's own deletions reach the other device
            vm.deleteUser(sara)
            // The message confirms the local deletion before the next sync.
            idleUntil { app.messages.last() == "کاربر sara با موفقیت حذف شد." }
            assertTrue(vm.await { performOnlineSyncSuspend(false) })
            // Transaction 50 is deleted permanently here, unlike the flagged deletion of
            // transaction 1.
            val deleting = vm.deleteTransactionPermanently(50)
            idleUntil { deleting.isCompleted }
            assertTrue(vm.await { performOnlineSyncSuspend(false) })
            val down = server.device()
            // The server now lists sara as a deleted username and no longer returns that user.
            assertEquals(listOf("sara"), down.strings("deleted_usernames"))
            assertEquals(emptyList<String>(), down.strings("users", "username"))
            assertTrue(down.strings("deleted_transactions").contains("50"))
            // Any transaction still returned is a deleted one: 50 is gone and 1 is flagged.
            assertFalse(down.strings("transactions", "isDeleted").contains("false"))
        }
    }

    /** A synced transaction takes only its own entry off the deleted_transactions list: id 1 leaves id 12's. */
    @Test fun syncedTransactionKeepsOtherDeletionEntries() = ShopServer().use { server ->
        TestApp(syncUrl = server.syncUrl).use { app ->
            val deleted12 = JSONObject().put("id", 12).put("timestamp", 5).toString()
            // Seeds a pending deletion for transaction 12 as a JSON string in the
            // deleted_transactions set. commit() makes sure it is written before the sync reads
            // it.
            app.vm.prefs.edit().putStringSet("deleted_transactions", setOf(deleted12)).commit()
            // The new transaction gets id 1 and is pushed by the sync, which must leave id 12's
            // entry in place.
            app.vm.await { addDebtTransactionSuspend(1000, 1, "قند") }
            assertTrue(app.vm.await { performOnlineSyncSuspend(false) })
            assertEquals(setOf(deleted12), app.vm.prefs.getStringSet("deleted_transactions", null))
        }
    }

    /** The server is checked before an action that needs it: the action runs once it answers, else the dialog shows why. */
    @Test fun serverCheckBeforeAnAction() = ShopServer().use { server ->
        TestApp(syncUrl = server.syncUrl).use { app ->
            val vm = app.vm
            var ran = 0
            // With the right key the server answers, so the check passes.
            assertTrue(vm.await { checkServerConnection(server.syncUrl) })
            // The action runs once after a passing check, and the dialog state stays at its
            // defaults.
            var job = vm.runAfterServerCheck { ran++ }
            idleUntil { job.isCompleted }
            assertEquals(1, ran)
            assertEquals(SyncCheckDialogState(), vm._syncCheckDialog.value)
            // With a blank key the server refuses, and the check fails just as it does when the
            // server is down.
            vm._syncKey.value = ""
            assertFalse(vm.await { checkServerConnection(server.syncUrl) })
            vm._syncKey.value = "shop-key"

            server.close()
            assertFalse(vm.await { checkServerConnection(server.syncUrl) })
            // With the server closed the action does not run. The dialog is left showing and not
            // checking, with the error text, and the action stays as pendingAction.
            job = vm.runAfterServerCheck { ran++ }
            idleUntil { job.isCompleted }
            assertEquals(1, ran)
            val dialog = vm._syncCheckDialog.value
            assertEquals(listOf(true, false), listOf(dialog.isShowing, dialog.isChecking))
            assertEquals("ارتباط با سرور برقرار نشد. آدرس سرور و اتصال اینترنت را بررسی کنید.", dialog.errorMessage)
            assertNotNull(dialog.pendingAction)
        }
    }

    /** A failed sync returns false with its reason (server refusal, server down, no address), which the user sees. */
    @Test fun failedSyncSaysWhy() = ShopServer().use { server ->
        TestApp(syncUrl = server.syncUrl, syncKey = "").use { app ->
            val vm = app.vm
            // The transaction is stored even though the sync fails; the message tells the user and
            // ends with the server's own reason.
            vm.await { addDebtTransactionSuspend(1000, 1, "قند") }
            assertEquals("سند بدهی در دستگاه ثبت شد، اما همگام‌سازی با سرور ناموفق بود: missing secret_key", app.messages.last())
            assertEquals(1000L, vm.await { repository.getTransactionById(1) }!!.amount)
            vm._syncKey.value = "shop-key"
            // With the key restored the same sync succeeds and clears the error.
            assertTrue(vm.await { performOnlineSyncSuspend(false) })
            assertEquals("", vm._lastSyncError.value)

            server.close()
            // A closed server also fails the sync, with a non-empty error.
            assertFalse(vm.await { performOnlineSyncSuspend(false) })
            assertNotEquals("", vm._lastSyncError.value)
            // A whitespace-only URL is caught before any request and gets its own message.
            vm._syncUrl.value = " "
            assertFalse(vm.await { performOnlineSyncSuspend(false) })
            assertEquals("آدرس سرور همگام‌سازی تنظیم نشده است.", vm._lastSyncError.value)
            assertEquals(listOf("https://shop.ir/sync.php", "http://10.0.0.2/s.php", ""),
                listOf("shop.ir/sync.php", " http://10.0.0.2/s.php ", "  ").map { vm.normalizeUrl(it) })
        }
    }
}
