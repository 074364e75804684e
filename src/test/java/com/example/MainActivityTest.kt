/*
 * Launches the real MainActivity under Robolectric and drives its Compose UI by clicking tabs by
 * their visible labels. The first test either points the app at a sync server given by system
 * properties and runs a sync, or stores sample rows through the activity's view model. It then
 * clicks each tab, checks the expected text when sample rows were used, and saves a PNG of the
 * window through screenshotFile. The second test stores rows one at a time while a tab is shown
 * and waits for each to appear, so it depends on the screens observing the repository rather than
 * reading it once.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.ChatMessage
import com.example.data.model.Customer
import com.example.data.model.Product
import com.example.data.model.Transaction
import com.example.ui.viewmodel.AppViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start and the README's launcher: starts MainActivity, walks its tabs and writes a screenshot of
 * each to target/screenshots/. With -Dsync.url=… (and -Dsync.key=…) the app is pointed at a
 * running server stand-in and syncs first; otherwise a few sample rows are stored.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty compose rule launches nothing itself; it works against the activity started by
     * launchMain.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsAndShowsEachTab() {
        val syncUrl = System.getProperty("sync.url")
        if (syncUrl != null) {
            // commit() writes synchronously, so the sync address and key are stored before
            // launchMain starts the activity. Mode 0 is MODE_PRIVATE.
            ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("app_settings", 0).edit()
                .putString("sync_url", syncUrl).putString("sync_key", System.getProperty("sync.key", "shop-key")).commit()
        }
        launchMain().use { scenario ->
            scenario.onActivity { activity ->
                val vm = activity.viewModel
                // A failed sync fails the test, with the view model's last sync error as the
                // message.
                if (syncUrl != null) check(vm.await { performOnlineSyncSuspend(false) }) { vm.await { _lastSyncError.value } }
                else vm.await {
                    repository.insertProduct(Product(name = "شیر", category = "لبنیات", salePrice = 45000, prevPrice = 40000))
                    repository.insertChatMessage(ChatMessage(sender = "ali", message = "سلام، موجودی شیر تمام شد", jalaliDate = "۱۴۰۵/۰۹/۲۵", jalaliTime = "۱۰:۳۰"))
                    // The customer and its transaction are stored as deleted, so the last tab in
                    // the loop below has رضا to show.
                    val id = repository.insertCustomer(Customer(name = "رضا", phone = "09120000000", isDeleted = true, deletedBy = "admin", deletedAt = 1L)).toInt()
                    repository.insertTransaction(Transaction(customerId = id, type = "DEBT", amount = 120000, description = "خرید", jalaliDate = "۱۴۰۵/۰۹/۲۰", isDeleted = true, deletedBy = "admin"))
                }
            }
            for ((tab, shown) in listOf("داشبورد کالاها" to "شیر", "گفتگو" to "سلام، موجودی شیر تمام شد", "سطل بازیافت" to "رضا")) {
                compose.onNodeWithText(tab).performClick()
                compose.waitForIdle()
                // Text is asserted only for the sample rows, since after a sync the content comes
                // from the server. useUnmergedTree finds text inside merged nodes.
                if (syncUrl == null) compose.onNodeWithText(shown, useUnmergedTree = true).assertExists()
                scenario.onActivity { activity ->
                    val root = activity.window.decorView.rootView
                    // The whole root view is drawn into a bitmap of its own size.
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    // Files are named by tab position, from tab_0 to tab_2.
                    val file = screenshotFile("tab_${listOf("داشبورد کالاها", "گفتگو", "سطل بازیافت").indexOf(tab)}")
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    assertTrue(file.length() > 0)
                }
            }
        }
    }

    /** Rows stored one after another while their tab is shown each appear (count, keys and rows come from one list). */
    @Test fun rowsArrivingWhileATabIsShownAppear() {
        launchMain().use { scenario ->
            lateinit var vm: AppViewModel
            scenario.onActivity { vm = it.viewModel }
            // Each entry pairs a tab label with the rows to store and the suspending call that
            // stores one row on the view model.
            val tabs = listOf<Triple<String, List<String>, suspend AppViewModel.(String) -> Unit>>(
                Triple("داشبورد کالاها", listOf("شیر", "نان", "قند"), { repository.insertProduct(Product(name = it, salePrice = 5000)) }),
                Triple("گفتگو", listOf("سلام", "شیر رسید", "قند هم رسید"), { repository.insertChatMessage(ChatMessage(sender = "ali", message = it)) })
            )
            for ((tab, rows, store) in tabs) {
                compose.onNodeWithText(tab).performClick()
                for (row in rows) {
                    vm.await { store(row) }
                    // Rows reach the screen asynchronously, so the test waits up to 10 seconds for
                    // a node with the row text before asserting that it is displayed.
                    compose.waitUntil(10_000) { compose.onAllNodes(hasText(row), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
                    compose.onNodeWithText(row, useUnmergedTree = true).assertIsDisplayed()
                }
            }
        }
    }
}
