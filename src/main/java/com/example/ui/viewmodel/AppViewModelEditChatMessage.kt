package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.model.ChatMessage
import kotlinx.coroutines.launch

fun AppViewModel.editChatMessage(message: ChatMessage, newContent: String) {
    viewModelScope.launch {
        val updated = message.copy(message = newContent.trim(), isEdited = true)
        repository.updateChatMessage(updated)
        performOnlineSync(true)
    }
}
