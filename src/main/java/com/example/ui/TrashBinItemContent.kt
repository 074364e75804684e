/*
 * Renders one recycle-bin entry as right-aligned Compose content: a row with a badge and the item
 * name, optional detail text, a deletion note, then a row with delete and restore buttons. The
 * class holds the item, view model and context, and the composable reads them directly, so one
 * instance draws one entry. Content is a member extension on ColumnScope, so a caller needs both a
 * ColumnScope receiver and this instance in scope to invoke it. The button handlers come from
 * deleteJsonAction and restoreJsonAction and are cached per item.
 */
package com.example.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.StatBadCrimson
import com.example.ui.theme.StatGoodGreen
import com.example.ui.viewmodel.AppViewModel
import com.example.ui.viewmodel.RecycleJsonItem

/**
 * Card content for one trashed JSON file: type badge, name, details, deletion info,
 * and buttons to delete it for good or restore it.
 */
class TrashBinItemContent(
    private val item: RecycleJsonItem,
    private val model: AppViewModel,
    private val context: Context
) {
    @Composable
    fun ColumnScope.Content() {
        // Aligning to End puts every line, including the shorter deletion note, flush against the
        // right edge.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only a fileType of exactly "customer" gets the green badge; any other value,
                // including an unrecognised one, gets the primary color and the second label.
                val badgeColor = if (item.fileType == "customer") StatGoodGreen else MaterialTheme.colorScheme.primary
                val badgeLabel = if (item.fileType == "customer") "حساب مشتری" else "سند مالی"
                
                // The badge background reuses the badge color at 12 percent alpha, so the tint
                // follows whichever color was chosen above.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = badgeColor.copy(alpha = 0.12f)
                ) {
                    BadgeContent(badgeLabel, badgeColor)
                }
                
                Text(
                    text = item.name,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Right
                )
            }

            // A blank detail skips its spacer as well, so no stray 4 dp gap appears above the
            // deletion note.
            if (item.detail.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = item.detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Right
                )
            }

            Spacer(Modifier.height(4.dp))
            Text(
                text = "حذف شده توسط: ${item.deletedBy} در تاریخ: ${item.date}",
                color = StatBadCrimson.copy(alpha = 0.85f),
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Right
            )
            Spacer(Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // remember runs deleteJsonAction once and keeps the returned handler until model,
                // item or context changes, so recomposition does not rebuild it; the test tag
                // includes fileName so tests can target this card's button.
                Button(
                    onClick = remember(model, item, context) { deleteJsonAction(model, item, context) },
                    modifier = Modifier
                        .height(34.dp)
                        .testTag("delete_json_${item.fileName}"),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = StatBadCrimson)
                ) {
                    DeleteButtonLabel()
                }

                // This button uses the same caching as the delete button, with a restore handler
                // and its own fileName-based test tag.
                Button(
                    onClick = remember(model, item, context) { restoreJsonAction(model, item, context) },
                    modifier = Modifier
                        .height(34.dp)
                        .testTag("restore_json_${item.fileName}"),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = StatGoodGreen)
                ) {
                    RestoreButtonLabel()
                }
            }
        }
    }
}
