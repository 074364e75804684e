/*
 * Robolectric tests for saving, listing, deleting and restoring backups through AppViewModel.
 * allRows snapshots the six tables in the same order as tables, so the row counts can be matched
 * against the JSON arrays and the rows compared whole after a restore. restore starts the restore
 * job and idles until it completes, so progress and messages are final when checked. backupOf
 * reloads the listing and picks the entry for a given file. The tests cover the full round trip,
 * then hand-written and truncated files.
 */
package com.example

import com.example.data.model.ChatMessage
import com.example.data.model.Customer
import com.example.data.model.Product
import com.example.data.model.Transaction
import com.example.data.model.User
import com.example.ui.viewmodel.AppViewModel
import com.example.ui.viewmodel.BackupFile
import com.example.ui.viewmodel.addCategoryFor
import com.example.ui.viewmodel.addCustomerSuspend
import com.example.ui.viewmodel.deleteBackupFile
import com.example.ui.viewmodel.saveBackupToFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * Backup JSON key for each table, in the same order as the lists returned by allRows.
     */
    private val tables = listOf("users", "customers", "transactions", "chat_messages", "categories", "products")

    /**
     * Unfiltered and direct queries, so soft-deleted rows are included in the comparison too.
     */
    private suspend fun AppViewModel.allRows(): List<List<Any>> = listOf(
        db.userDao().getAllUsersDirect(), repository.getAllCustomersUnfiltered(), db.transactionDao().getAllTransactionsUnfiltered(),
        db.chatMessageDao().getAllMessagesDirect(), repository.getAllCategoriesDirect(), repository.getAllProductsUnfiltered()
    )

    /**
     * restoreBackup returns its Job. Waiting for completion rather than for a message lets the
     * test also check the final progress state.
     */
    private fun TestApp.restore(file: BackupFile) {
        val job = vm.restoreBackup(file)
        idleUntil { job.isCompleted }
    }

    /**
     * single fails the test if the reloaded listing has no entry for the file, or more than one.
     */
    private fun backupOf(vm: AppViewModel, file: File): BackupFile {
        vm.loadBackupFiles()
        return vm.backupFiles.value.single { it.absolutePath == file.absolutePath }
    }

    /** Every table saved as JSON, listed newest first, deleted, and restored into an emptied database. */
    @Test fun backupListDeleteAndRestore() = TestApp().use { app ->
        val vm = app.vm
        // Seeds every table. The deleted customer and deleted transaction have deletedBy,
        // deletedAt and editedBy set, so those nullable fields must survive the JSON round trip.
        // addCustomerSuspend also creates an opening DEBT transaction of 120000.
        vm.await {
            repository.insertUser(User(username = "sara", password = "1", role = "USER", canAccessTrashBin = true, preferredFiscalYear = "۱۴۰۴"))
            addCustomerSuspend("رضا", "0912", 500, "VIP", "یادداشت", 120000, "DEBT")
            repository.insertCustomer(Customer(name = "حذفی", phone = "1", isDeleted = true, deletedBy = "admin", deletedAt = 5L, editedBy = "sara"))
            repository.insertTransaction(Transaction(customerId = 2, type = "SETTLEMENT", amount = 1000, description = "پرداخت", jalaliDate = "۱۴۰۴/۰۱/۰۲",
                isDeleted = true, deletedBy = "admin", deletedAt = 9L, editedBy = "sara", fiscalYear = "۱۴۰۴"))
            repository.insertChatMessage(ChatMessage(sender = "sara", message = "سلام", isEdited = true, replyToSender = "admin", replyToText = "؟"))
            addCategoryFor(this, "لبنیات")
            repository.insertProduct(Product(name = "شیر", category = "لبنیات", salePrice = 45000, prevPrice = 40000, imageUrl = "http://x/p.png", localImagePath = "/p.png"))
        }
        val before = vm.await { allRows() }
        vm.createBackup()
        // createBackup runs asynchronously. The new file appearing in the listing is the signal
        // that it finished.
        idleUntil { vm.backupFiles.value.size == 1 }
        assertEquals("نسخه پشتیبان با موفقیت ذخیره شد.", app.messages.last())
        val saved = vm.backupFiles.value.single()
        val json = JSONObject(File(saved.absolutePath).readText())
        // Each table's row count must equal the length of its array in the saved file.
        assertEquals(before.map { it.size }, tables.map { json.getJSONArray(it).length() })
        // The size label is Persian digits, one separator character, exactly one decimal digit and
        // " KB".
        assertTrue(saved.size, Regex("[۰-۹]+\\D[۰-۹] KB").matches(saved.size))

        // An older backup lists after the newer one, with its Jalali time (noon UTC on 1 Farvardin 1403, the 1st or 2nd in any zone)
        val old = File(vm.backupDir, "old.json")
        vm.await { saveBackupToFile(app.context, old) }
        // Pushing the file's modification time into the past is what makes it sort after the fresh
        // backup.
        old.setLastModified(1710936000000L)
        vm.loadBackupFiles()
        assertEquals(listOf(saved.fileName, "old.json"), vm.backupFiles.value.map { it.fileName })
        assertTrue(vm.backupFiles.value[1].jalaliTimestamp, Regex("۱۴۰۳/۰۱/۰[۱۲] [۰-۹]{2}:[۰-۹]{2}").matches(vm.backupFiles.value[1].jalaliTimestamp))
        val oldEntry = vm.backupFiles.value[1]
        vm.await { deleteBackupFile(oldEntry) }
        assertEquals("نسخه پشتیبان حذف گردید.", app.messages.last())
        // The listing refreshes itself after a delete, leaving only the first backup.
        assertEquals(listOf(saved), vm.backupFiles.value)
        // The file is already gone, so the second delete of the same entry reports the error
        // message.
        vm.await { deleteBackupFile(oldEntry) }
        assertEquals("خطا در حذف فایل پشتیبان.", app.messages.last())

        // Room's clearAllTables refuses to run on the main thread, hence the IO dispatcher.
        vm.await { withContext(Dispatchers.IO) { db.clearAllTables() } }
        // Waiting for the UI flows to empty first means the later check proves the restore
        // repopulated them.
        idleUntil { vm.products.value.isEmpty() && vm.customersWithBalance.value.isEmpty() }
        app.restore(saved)
        assertEquals(1f, vm._restoreProgress.value)
        assertEquals("بازیابی اطلاعات کامل شد.", vm._restoreProgressMessage.value)
        assertEquals("اطلاعات با موفقیت از نسخه پشتیبان بازیابی شد.", app.messages.last())
        // Restored rows must equal the snapshot exactly, ids and soft-deleted rows included.
        assertEquals(before, vm.await { allRows() })
        // The only customer expected in the list carries the 120000 opening debt as its balance.
        idleUntil { vm.products.value.size == 1 && vm.customersWithBalance.value.singleOrNull()?.balance == 120000L }
    }

    /** Restore rules: old rows go, a backup without users gets the default admin, duplicate ids keep the first,
     *  unreadable transactions are left out; a broken file changes nothing and says why. */
    @Test fun restoreRulesAndBrokenFile() = TestApp().use { app ->
        val vm = app.vm
        // These pre-existing rows must not survive the restore.
        vm.await { repository.insertUser(User(username = "old", password = "1", role = "ADMIN")); repository.insertCustomer(Customer(name = "قدیمی", phone = "")) }
        val file = File(vm.backupDir, "handmade.json").apply {
            parentFile!!.mkdirs()
            // No users key, two customers sharing id 7, and a second transaction without a type.
            // The first customer is kept even though the second has the larger lastUpdated, and
            // toTransaction throws on the missing type, so that row is left out.
            writeText("""{"customers":[{"id":7,"name":"اول","lastUpdated":1},{"id":7,"name":"دوم","lastUpdated":2}],
                "transactions":[{"id":3,"customerId":7,"type":"DEBT","amount":5000},{"id":4,"customerId":7,"amount":9}]}""")
        }
        app.restore(backupOf(vm, file))
        assertEquals("اطلاعات با موفقیت از نسخه پشتیبان بازیابی شد.", app.messages.last())
        val rows = vm.await { allRows() }
        // With no users in the file, a single default admin row with id 1 is created.
        assertEquals(listOf(User(id = 1, username = "admin", password = "123", role = "ADMIN")), rows[0])
        assertEquals(listOf("اول"), rows[1].map { (it as Customer).name })
        assertEquals(listOf(3), rows[2].map { (it as Transaction).id })

        // Truncated JSON that cannot be parsed.
        file.writeText("{\"users\": [")
        app.restore(backupOf(vm, file))
        assertTrue(app.messages.last(), app.messages.last().startsWith("خطا در بازیابی نسخه پشتیبان: "))
        // A failed restore resets progress to 0 and clears the progress text.
        assertEquals(0f, vm._restoreProgress.value)
        assertEquals("", vm._restoreProgressMessage.value)
        // Data is unchanged, so the failure is caught before any table is cleared.
        assertEquals(rows, vm.await { allRows() })
    }
}
