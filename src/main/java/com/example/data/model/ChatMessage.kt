package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for the chat_messages table. An id of 0 counts as unset, so a new key is assigned
 * on insert. The reply fields are null unless the message answers another one.
 */
@Entity(tableName = "chat_messages")
data class ChatMessage(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val sender: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
    val jalaliDate: String = "",
    val jalaliTime: String = "",
    val isEdited: Boolean = false,
    val replyToSender: String? = null,
    val replyToText: String? = null
)
