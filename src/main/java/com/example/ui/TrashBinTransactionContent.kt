/*
 * Renders one deleted transaction as the body of a trash bin card, drawing every value from the
 * given Transaction and account name. A header row shows the formatted amount next to the account
 * name and a type label, then an optional description and a line giving the original Jalali date
 * and time together with who deleted the entry and when. A final row holds the permanent delete
 * and restore buttons. Their click handlers come from DeleteTransactionAction and
 * RestoreTransactionAction and are remembered against viewModel, tx and context. Because it
 * extends ColumnScope, it can only be called inside a Column.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Transaction
import com.example.ui.theme.StatBadCrimson
import com.example.ui.theme.StatGoodGreen
import com.example.ui.viewmodel.AppViewModel
import com.example.util.JalaliHelper

// Card content for a deleted transaction in the trash bin settings tab.
@Composable
internal fun ColumnScope.TrashBinTransactionContent(
    tx: Transaction,
    associatedCustName: String,
    viewModel: AppViewModel,
    context: Context,
) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // First Row: Amount and account
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the exact string "DEBT" selects the purchase-on-credit label; every other
                // type value, including one in different case, gets the settlement label.
                val typeName = if (tx.type == "DEBT") "خرید نسیه (+)" else "تسویه حساب (-)"
                // The amount is formatted with JalaliHelper.formatNumber and then given a currency
                // suffix.
                val amountFa = "${JalaliHelper.formatNumber(tx.amount)} تومان"

                // The colour uses the same "DEBT" test as typeName, so the colour and the label
                // always agree.
                Text(
                    text = amountFa,
                    color = if (tx.type == "DEBT") StatBadCrimson else StatGoodGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "حساب: ${associatedCustName} (${typeName})",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Description if present
            if (tx.description.isNotBlank()) {
                // This spacer sits inside the isNotBlank check, so a description that is empty or
                // only whitespace leaves no gap at all.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "توضیحات: ${tx.description}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }

            // Deleter and Original Date info
            val deleterName = tx.deletedBy ?: "نامشخص"
            // deletedAt is a nullable millisecond timestamp, and both the date and the time are
            // derived from that one value. When it is null, fixed fallback text is shown instead.
            val delTimeStr = tx.deletedAt?.let { ms ->
                "${JalaliHelper.getJalaliDate(ms)} ${JalaliHelper.getJalaliTime(ms)}"
            } ?: "تاریخ نامشخص"

            // The original date is built from the stored jalaliDate and jalaliTime strings rather
            // than computed from a timestamp.
            val originalDateStr = "${tx.jalaliDate} ${tx.jalaliTime}"

            Spacer(modifier = Modifier.height(4.dp))
            // The creation date, the deleter and the deletion time are combined into a single
            // line, drawn in crimson at 85% opacity.
            Text(
                text = "سند ثبت شده در: $originalDateStr | حذف توسط $deleterName در $delTimeStr",
                color = StatBadCrimson.copy(alpha = 0.85f),
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Actions: Permanently Delete and Restore buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The handler is rebuilt only when viewModel, tx or context changes. The test tag
                // ends with tx.id, so each card's button can be found individually.
                Button(
                    onClick = remember(viewModel, tx, context) { DeleteTransactionAction(viewModel, tx, context) },
                    modifier = Modifier
                        .height(34.dp)
                        .testTag("perm_delete_tx_${tx.id}"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = StatBadCrimson
                    ),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    DeleteButtonLabel()
                }

                // This button uses the same remember keys and id-based test tag as the delete
                // button, with restore in place of delete.
                Button(
                    onClick = remember(viewModel, tx, context) { RestoreTransactionAction(viewModel, tx, context) },
                    modifier = Modifier
                        .height(34.dp)
                        .testTag("restore_tx_${tx.id}"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = StatGoodGreen
                    ),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    RestoreButtonLabel()
                }
            }
        }
}
