/*
 * Robolectric tests for the chat screen and for chat notifications. The first test launches the
 * main activity and checks what the Compose chat list renders before and after an edit. The second
 * watches NotificationManager through its shadow. It starts one TestApp to leave a message in
 * storage, then a second one to check that stored messages are treated as already seen and that
 * each new message from someone else is announced only once.
 */
package com.example

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.ChatMessage
import com.example.ui.viewmodel.AppViewModel
import com.example.ui.viewmodel.editChatMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat list, editing a message, and the notice for a new message from someone else. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * An empty Compose rule, because the activity is started by launchMain rather than by the
     * rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun chatScreenShowsRepliesAndEdits() {
        launchMain().use { scenario ->
            lateinit var vm: AppViewModel
            // onActivity runs on the main thread and hands over the activity's view model.
            scenario.onActivity { vm = it.viewModel }
            // The second message is sent as "system", the sender used when nobody is logged in,
            // and replies to the first. The third is flagged as edited.
            vm.await {
                repository.insertChatMessage(ChatMessage(sender = "ali", message = "شیر داریم؟", timestamp = 1000, jalaliDate = "۱۴۰۵/۰۱/۰۲", jalaliTime = "۰۹:۱۵"))
                repository.insertChatMessage(ChatMessage(sender = "system", message = "بله", timestamp = 2000, replyToSender = "ali", replyToText = "شیر داریم؟"))
                repository.insertChatMessage(ChatMessage(sender = "ali", message = "پیام توسط ali حذف شد", timestamp = 3000, isEdited = true))
            }
            idleUntil { vm.chatMessages.value.size == 3 }
            // Opens the chat screen through its navigation label.
            compose.onNodeWithText("گفتگو").performClick()
            compose.waitForIdle()
            // the sender shows on others' messages only; the reply preview quotes sender and text
            compose.onAllNodesWithText("ali", useUnmergedTree = true).assertCountEquals(3)
            compose.onAllNodesWithText("system", useUnmergedTree = true).assertCountEquals(0)
            // The original message plus its quote in the reply preview.
            compose.onAllNodesWithText("شیر داریم؟", useUnmergedTree = true).assertCountEquals(2)
            // Date and time are shown joined by one space.
            compose.onNodeWithText("۱۴۰۵/۰۱/۰۲ ۰۹:۱۵", useUnmergedTree = true).assertExists()
            compose.onAllNodesWithText("ویرایش شده", useUnmergedTree = true).assertCountEquals(0)

            // The new text has surrounding spaces, which the stored message must drop.
            vm.editChatMessage(vm.chatMessages.value[1], "  بله، دو تا ")
            idleUntil { vm.chatMessages.value[1].isEdited }
            // Only message and isEdited may change. The copy keeps every other field as it was.
            assertEquals(vm.chatMessages.value[1].copy(message = "بله، دو تا", isEdited = true), vm.chatMessages.value[1])
            compose.waitForIdle()
            compose.onNodeWithText("بله، دو تا", useUnmergedTree = true).assertExists()
            compose.onAllNodesWithText("ویرایش شده", useUnmergedTree = true).assertCountEquals(1)
        }
    }

    @Test fun notifiesOncePerNewMessageFromSomeoneElse() {
        // The shadow records every notification the app posts.
        val notifications = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(NotificationManager::class.java))
        TestApp().use { old ->
            old.vm.await { repository.insertChatMessage(ChatMessage(sender = "ali", message = "قدیمی", timestamp = 1000)) }
            idleUntil { old.vm.notifiedChatMsgKeys.isNotEmpty() }
        }
        // Counted after the first app has closed, so anything it posted is part of the baseline.
        val before = notifications.allNotifications.size
        TestApp().use { app ->
            val vm = app.vm
            // messages present at start are seeded as seen
            idleUntil { vm.notifiedChatMsgKeys.size == 1 }
            // Stored messages produce neither a popup nor a notification.
            assertNull(vm._newChatNotification.value)
            assertEquals(before, notifications.allNotifications.size)

            vm.await { repository.insertChatMessage(ChatMessage(sender = "ali", message = "جدید", timestamp = 2000)) }
            // A new message from another sender sets the popup state and posts exactly one
            // notification.
            idleUntil { vm._newChatNotification.value?.message == "جدید" }
            assertEquals(before + 1, notifications.allNotifications.size)
            val extras = notifications.allNotifications.last().extras
            // The title names the sender and the body is the message text.
            assertEquals(listOf("پیام جدید از ali", "جدید"), listOf(extras.getString(Notification.EXTRA_TITLE), extras.getString(Notification.EXTRA_TEXT)))

            // the same message again (edited) updates the popup but posts no second notification
            vm.editChatMessage(vm._newChatNotification.value!!, "جدیدتر")
            idleUntil { vm._newChatNotification.value?.message == "جدیدتر" }
            // my own message (no user logged in: "system") gives no notice
            vm.await { repository.insertChatMessage(ChatMessage(sender = "system", message = "خودم", timestamp = 3000)) }
            idleUntil { vm.chatMessages.value.size == 3 }
            // A notification that never arrives cannot be awaited by a condition, so the test lets
            // 300 ms of real time pass before checking nothing changed.
            val end = System.currentTimeMillis() + 300
            idleUntil { System.currentTimeMillis() > end }
            assertEquals("جدیدتر", vm._newChatNotification.value?.message)
            // Neither the edit nor the app's own message posted another notification.
            assertEquals(before + 1, notifications.allNotifications.size)
        }
    }
}
