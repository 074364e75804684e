package com.example.ui.viewmodel

import com.example.data.model.ChatMessage

import kotlinx.coroutines.flow.FlowCollector

/**
 * The flag is held by the collector, so the first-emission state persists across emit calls.
 */
class ChatMessageCollector(
    private val viewModel: AppViewModel
) : FlowCollector<List<ChatMessage>> {
    private var isFirstEmission = true

    override suspend fun emit(value: List<ChatMessage>) {
        if (isFirstEmission) {
            isFirstEmission = false
            // Pre-populate notifiedChatMsgKeys on the first emission so we don't notify for old ones
            value.forEach { msg ->
                viewModel.notifiedChatMsgKeys.add("${msg.id}_${msg.timestamp}_${msg.sender}")
            }
            return
        }
        
        val lastMsg = value.lastOrNull() ?: return
        // With no logged-in user, messages are compared against the sender name "system".
        val currentUsername = viewModel._currentUser.value?.username ?: "system"
        val lastSeenKey = "last_seen_msg_time_$currentUsername"
        val lastSeenTime = viewModel.prefs.getLong(lastSeenKey, 0L)
        val localClearedAt = viewModel.prefs.getLong("local_chat_cleared_at", 0L)
        // Same key format as the first-emission seeding, so seeded messages never re-notify.
        val msgKey = "${lastMsg.id}_${lastMsg.timestamp}_${lastMsg.sender}"
        
        // Trigger popup and Android notification if the new last message is not from me
        if (lastMsg.sender != currentUsername && lastMsg.timestamp > lastSeenTime && lastMsg.timestamp > localClearedAt) {
            // The popup updates on every qualifying emission; the key set limits the system
            // notification to once per message.
            viewModel._newChatNotification.value = lastMsg
            
            // Trigger Android Notification Bar Alert!
            if (!viewModel.notifiedChatMsgKeys.contains(msgKey)) {
                viewModel.notifiedChatMsgKeys.add(msgKey)
                viewModel.triggerAndroidNotification(lastMsg)
            }
        }
    }
}
