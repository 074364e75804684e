/*
 * Provides small fixed-style labels for trash bin rows, and factories that build click lambdas for
 * one recycle-bin record. Each lambda calls the ViewModel, which only starts a job, and then shows
 * its toast at once, before the delete or restore has actually run. Text in the toasts and labels
 * is in Persian.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.viewmodel.AppViewModel
import com.example.ui.viewmodel.RecycleJsonItem

@Composable
internal fun BadgeContent(label: String, color: Color) {
    // The padding is applied inside the text, so anything the caller draws behind the badge
    // extends past the label on every side.
    Text(label, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
}

@Composable
internal fun DeleteButtonLabel() {
    // This uses the same white, 10 sp, bold style as the restore label, so the two buttons match.
    Text("حذف کامل", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun RestoreButtonLabel() {
    Text("بازیابی ↺", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

/** Click handler that removes a recycle-bin record for good. */
internal fun deleteJsonAction(model: AppViewModel, item: RecycleJsonItem, context: Context): () -> Unit = {
    model.deleteRecycleItem(item)
    Toast.makeText(context, "${item.name} برای همیشه از سطل بازیافت حذف شد.", Toast.LENGTH_SHORT).show()
}

/** Click handler that puts a recycle-bin record back into the database. */
internal fun restoreJsonAction(model: AppViewModel, item: RecycleJsonItem, context: Context): () -> Unit = {
    model.restoreRecycleItem(item)
    Toast.makeText(context, "${item.name} با موفقیت بازیابی شد.", Toast.LENGTH_SHORT).show()
}
