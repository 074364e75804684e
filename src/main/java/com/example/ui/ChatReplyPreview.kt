/*
 * Draws the quoted part of a reply: the answered sender in bold above one line of the answered
 * text, both tinted by whether the message is the user's own.
 */
package com.example.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ChatMessage

/** The quoted message a reply answers: its sender and one line of its text. */
@Composable
internal fun ChatReplyPreview(isMe: Boolean, msg: ChatMessage) {
    // isMe picks onPrimary, otherwise onSurfaceVariant, and both lines below share this tint.
    val color = if (isMe) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
        // The reply fields are null when a message answers nothing, and orEmpty turns that null
        // into empty text.
        Text(msg.replyToSender.orEmpty(), color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // The quoted text is dimmed to 80% alpha and cut to one line ending in an ellipsis,
        // however long it is.
        Text(msg.replyToText.orEmpty(), color = color.copy(alpha = 0.8f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
