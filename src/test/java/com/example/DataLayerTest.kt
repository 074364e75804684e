/*
 * Checks the data layer through the repository and DAOs of the view model that TestApp builds,
 * plus the date and number helpers in JalaliHelper. Each test opens a TestApp inside use { }.
 * vm.await runs a suspending block with the view model as receiver and returns its result, so
 * repository calls can be made directly. Results are read from Flow.first(), from direct queries,
 * or from the view model's StateFlows after idleUntil. The fiscal-year test fixes which rows count
 * toward balances and lists for a given year. The insert test fixes that an insert with a known id
 * replaces the row, and the flow test fixes that every list re-emits after each insert. The Jalali
 * test needs no app at all.
 */
package com.example

import com.example.data.model.ChatMessage
import com.example.data.model.Customer
import com.example.data.model.Product
import com.example.data.model.ProductCategory
import com.example.data.model.Transaction
import com.example.data.model.User
import com.example.util.JalaliHelper
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.GregorianCalendar

/** The models, DAOs and AppDatabase the ViewModel builds, and JalaliHelper. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Builds a Transaction with only the fields these tests vary. The description and jalaliDate
     * stay blank, and deletedAt is set to the timestamp only for a deleted row, so tx(1, "DEBT",
     * 5, ts = 2, deleted = true) gives isDeleted true and deletedAt 2. Passing id re-inserts over
     * an existing row.
     */
    private fun tx(customerId: Int, type: String, amount: Long, year: String = "۱۴۰۵", ts: Long = 1000, deleted: Boolean = false, id: Int = 0) =
        Transaction(id = id, customerId = customerId, type = type, amount = amount, description = "", timestamp = ts,
            jalaliDate = "", fiscalYear = year, isDeleted = deleted, deletedAt = if (deleted) ts else null)

    @Test fun customerBalancesAndTransactionListsFollowTheFiscalYearRule() = TestApp().use { app ->
        val vm = app.vm
        vm.await {
            val a = repository.insertCustomer(Customer(name = "الف", phone = "1")).toInt()
            val b = repository.insertCustomer(Customer(name = "ب", phone = "2")).toInt()
            // This deleted customer must not appear in any balance list below.
            repository.insertCustomer(Customer(name = "پ", phone = "3", isDeleted = true))
            // Six rows for customer a: 1000 in ۱۴۰۵, 500 with a blank year, 40 with the year in
            // Latin digits, a 300 settlement, a deleted 700 and 2000 in ۱۴۰۴. Customer b gets
            // none.
            listOf(tx(a, "DEBT", 1000, ts = 10), tx(a, "DEBT", 500, year = "", ts = 20), tx(a, "DEBT", 40, year = "1405", ts = 25),
                tx(a, "SETTLEMENT", 300, ts = 30), tx(a, "DEBT", 700, ts = 40, deleted = true), tx(a, "DEBT", 2000, year = "۱۴۰۴", ts = 50))
                .forEach { repository.insertTransaction(it) }

            val y1405 = repository.getCustomersWithBalance("۱۴۰۵").first()
            assertEquals(listOf("الف", "ب"), y1405.map { it.name })
            with(y1405[0]) {
                // 1540 = 1000 + 500 + 40, because the blank year and the Latin-digit year both
                // count under ۱۴۰۵ while the deleted 700 and the ۱۴۰۴ row do not. The balance is
                // 1240 = 1540 − 300, and both last-activity timestamps are 30 because the later
                // rows at 40 and 50 are excluded.
                assertEquals(listOf(1540L, 300L, 1240L, 30L, 30L), listOf(totalDebt, totalSettlement, balance, lastTransactionTimestamp, lastSettlementTimestamp))
            }
            with(y1405[1]) {
                // A customer with no rows still gets a row, with a zero balance and null
                // timestamps.
                assertEquals(b, id); assertEquals(0L, balance); assertNull(lastTransactionTimestamp); assertNull(lastSettlementTimestamp)
            }
            with(repository.getCustomersWithBalance("۱۴۰۴").first()[0]) {
                // The blank-year row does not count here, so ۱۴۰۴ sees only the 2000 debt, and
                // with no settlement lastSettlementTimestamp stays null.
                assertEquals(listOf(2000L, 0L, 2000L, 50L), listOf(totalDebt, totalSettlement, balance, lastTransactionTimestamp))
                assertNull(lastSettlementTimestamp)
            }
            // Both spellings of the all-years key give 3240 = 1000 + 500 + 40 + 2000 − 300; only
            // the deleted 700 is left out.
            for (all in listOf("همه", "All")) assertEquals(3240L, repository.getCustomersWithBalance(all).first()[0].balance)

            // TransactionDao applies the same rule, newest first, deleted rows left out
            assertEquals(listOf(30L, 25L, 20L, 10L), repository.getAllTransactions("۱۴۰۵").first().map { it.timestamp })
            // The blank-year row at 20 counts under ۱۴۰۵ above but not under ۱۴۰۴ here.
            assertEquals(listOf(50L), repository.getTransactionsForCustomer(a, "۱۴۰۴").first().map { it.timestamp })
            // All years together give six rows less the deleted one.
            assertEquals(5, repository.getAllTransactions("همه").first().size)
            assertEquals(0, repository.getTransactionsForCustomer(b, "همه").first().size)
            // The count ignores both the fiscal year and the deleted flag, so all six rows of a
            // are counted.
            assertEquals(6, repository.getTransactionCountForCustomer(a))
        }
    }

    @Test fun newUsersAreBothKeptAndKnownIdsReplace() = TestApp().use { app ->
        app.vm.await {
            // Two users without ids each get a new, distinct id, and neither replaces the other.
            val first = repository.insertUser(User(username = "ali", password = "1", role = "USER")).toInt()
            val second = repository.insertUser(User(username = "sara", password = "2", role = "USER")).toInt()
            assertNotEquals(first, second)
            assertEquals(listOf("ali", "sara"), db.userDao().getAllUsersDirect().map { it.username })
            // Re-inserting with sara's id overwrites that row in place: the count stays 2 and the
            // new password is read back.
            repository.insertUser(User(id = second, username = "sara", password = "new", role = "ADMIN"))
            assertEquals(2, repository.getUserCount())
            assertEquals("new", repository.getUserById(second)!!.password)

            // Sync and restore re-insert known rows: transactions, products, categories and messages replace
            val t = repository.insertTransaction(tx(1, "DEBT", 100)).toInt()
            // The same id t again replaces the transaction row, so only the 900 amount remains.
            repository.insertTransaction(tx(1, "DEBT", 900, id = t))
            assertEquals(listOf(900L), db.transactionDao().getAllTransactionsUnfiltered().map { it.amount })
            // Products, categories and chat messages follow the same pattern: insert, re-insert
            // under the returned id, and expect a single row carrying the second values.
            val p = repository.insertProduct(Product(name = "شیر", salePrice = 10)).toInt()
            repository.insertProduct(Product(id = p, name = "شیر", salePrice = 20))
            assertEquals(listOf(20L), repository.getAllProductsUnfiltered().map { it.salePrice })
            val c = repository.insertCategory(ProductCategory(name = "لبنیات")).toInt()
            repository.insertCategory(ProductCategory(id = c, name = "نوشیدنی"))
            assertEquals(listOf("نوشیدنی"), repository.getAllCategoriesDirect().map { it.name })
            val m = repository.insertChatMessage(ChatMessage(sender = "ali", message = "a")).toInt()
            repository.insertChatMessage(ChatMessage(id = m, sender = "ali", message = "b"))
            assertEquals(listOf("b"), db.chatMessageDao().getAllMessagesDirect().map { it.message })
        }
    }

    /** Inserts twice; the second wait only passes if [flow] re-emits after an insert. */
    private fun <T> TestApp.reEmits(flow: StateFlow<List<T>>, insert: suspend (Int) -> Unit) {
        // Runs the insert for n = 1 and then n = 2 and waits each time until the flow holds
        // exactly n items, so the flow must start empty. A flow that emitted only once would never
        // reach size 2.
        for (n in 1..2) {
            vm.await { insert(n) }
            idleUntil { flow.value.size == n }
        }
    }

    @Test fun flowsReEmitAfterInsertsAndListTheTrash() = TestApp().use { app ->
        val vm = app.vm
        val r = vm.repository
        app.reEmits(vm.products) { r.insertProduct(Product(name = "p$it")) }
        app.reEmits(vm.categories) { r.insertCategory(ProductCategory(name = "c$it")) }
        app.reEmits(vm.chatMessages) { r.insertChatMessage(ChatMessage(sender = "s", message = "m$it")) }
        // getAllUsers() is called once here, and the same StateFlow is watched across both
        // inserts.
        app.reEmits(vm.getAllUsers()) { r.insertUser(User(username = "u$it", password = "p", role = "USER")) }
        app.reEmits(vm.customersWithBalance) { r.insertCustomer(Customer(name = "n$it", phone = "")) }
        app.reEmits(vm.deletedCustomers) { r.insertCustomer(Customer(name = "d$it", phone = "", isDeleted = true, deletedAt = it.toLong())) }
        // Customer id 1 is n1, the first customer inserted above, so its live transactions add 100
        // and 200.
        app.reEmits(vm.allTransactions) { r.insertTransaction(tx(1, "DEBT", 100L * it, ts = it.toLong())) }
        app.reEmits(vm.deletedTransactions) { r.insertTransaction(tx(1, "DEBT", 5, ts = it.toLong(), deleted = true)) }
        // The balance list observes transactions too; the trash lists are newest-deleted first
        idleUntil { vm.customersWithBalance.value.first { it.name == "n1" }.balance == 300L }
        assertEquals(listOf("d2", "d1"), vm.deletedCustomers.value.map { it.name })
        assertEquals(listOf(2L, 1L), vm.deletedTransactions.value.map { it.deletedAt })
        // The direct repository query gives the same newest-deleted-first order as the flow.
        assertEquals(listOf(2L, 1L), vm.await { repository.getDeletedTransactionsDirect() }.map { it.deletedAt })
    }

    @Test fun jalaliHelperConvertsDatesAndFormatsNumbers() {
        // Builds a local-time instant. GregorianCalendar months are zero-based, hence m - 1, and
        // the default hour of 12 keeps the instant in the middle of the day.
        fun at(y: Int, m: Int, d: Int, h: Int = 12, min: Int = 0) = GregorianCalendar(y, m - 1, d, h, min).timeInMillis
        // The result is zero-padded year/month/day in Persian digits, and this instant falls on
        // the first day of ۱۴۰۵.
        assertEquals("۱۴۰۵/۰۱/۰۱", JalaliHelper.getJalaliDate(at(2026, 3, 21)))
        // This date falls on day 30 of month 12 of ۱۴۰۳, so that year's last month must be treated
        // as 30 days long.
        assertEquals("۱۴۰۳/۱۲/۳۰", JalaliHelper.getJalaliDate(at(2025, 3, 20)))
        assertEquals("۱۴۰۴/۰۹/۲۵", JalaliHelper.getJalaliDate(at(2025, 12, 16)))
        assertEquals("۱۳۷۸/۱۰/۱۱", JalaliHelper.getJalaliDate(at(2000, 1, 1)))
        // Hours and minutes are each padded to two Persian digits.
        assertEquals("۰۹:۰۵", JalaliHelper.getJalaliTime(at(2025, 12, 16, 9, 5)))
        assertEquals("۱,۲۳۴,۵۶۷", JalaliHelper.formatNumber(1234567))
        // The minus sign stays in front, and the commas are placed every three digits of the
        // magnitude.
        assertEquals("-۱۲۰,۰۰۰", JalaliHelper.formatNumber(-120000))
        assertEquals("۹۹۹", JalaliHelper.formatNumber(999))
        // Only ASCII digits are swapped; letters pass through unchanged.
        assertEquals("a۰b۹", JalaliHelper.convertToPersianDigits("a0b9"))
    }
}
