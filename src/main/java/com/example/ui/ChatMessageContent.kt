/*
 * Draws the inside of one chat bubble as a top-to-bottom column. It shows the sender name for
 * others' messages, an optional quoted-reply box, the message text, and a footer with the date,
 * time and an edited marker. The isMe flag picks the palette throughout: onPrimary for own
 * messages and onSecondaryContainer for others. Secondary text uses translucent copies of those
 * colors.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.ChatMessageContent(isMe: Boolean, msg: com.example.data.model.ChatMessage) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The sender name appears only on messages from others, so own messages begin with the
        // reply box or the text.
        if (!isMe) {
            Text(
                text = msg.sender,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 2.dp)
            )
        }
        // The reply box needs both the quoted sender and the quoted text to be non-null, so a
        // message with only one of them set shows no box. Its tint is onPrimary at 15% alpha on
        // own messages and surfaceVariant at 70% otherwise.
        if (msg.replyToSender != null && msg.replyToText != null) {
            Surface(
                color = if (isMe) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(6.dp),
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                content = { ChatReplyPreview(isMe, msg) }
            )
        }

        // A message replaced by a deletion notice is dimmed, italic and never marked as edited
        val isDeletedStampMessage = msg.message.startsWith("پیام توسط ") && msg.message.endsWith(" حذف شد")
        // A deletion notice keeps its side's color but drops to 75% alpha, for example onPrimary
        // at 0.75 on own messages.
        val textColor = if (isMe) {
            if (isDeletedStampMessage) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.75f) else MaterialTheme.colorScheme.onPrimary
        } else {
            if (isDeletedStampMessage) MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.75f) else MaterialTheme.colorScheme.onSecondaryContainer
        }
        
        // TextAlign.Start follows layout direction, so in a right-to-left layout the text starts
        // at the right edge.
        Text(
            text = msg.message,
            color = textColor,
            fontSize = 13.sp,
            fontStyle = if (isDeletedStampMessage) FontStyle.Italic else FontStyle.Normal,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start
        )
        
        Spacer(modifier = Modifier.height(4.dp))
        
        // SpaceBetween puts the timestamp at the start and, when present, the edited marker at the
        // end, with the 4dp spacer between them. With only the timestamp, it sits at the start.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Date and time are joined with one space and shown exactly as stored on the message.
            val dateTimeStr = "${msg.jalaliDate} ${msg.jalaliTime}"
            Text(
                text = dateTimeStr,
                color = if (isMe) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.7f),
                fontSize = 9.sp
            )
            
            // The marker needs isEdited and a message that is not a deletion notice, so an edited
            // message that was later deleted shows only its timestamp.
            if (msg.isEdited && !isDeletedStampMessage) {
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "ویرایش شده",
                    color = if (isMe) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.6f) else MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.6f),
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Light
                )
            }
        }
    }
}
