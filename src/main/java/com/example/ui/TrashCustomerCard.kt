/*
 * Renders one deleted customer as a card: the name, the phone, who deleted it and when, and two
 * action buttons. The permanent-delete button hands its click to PermanentDeleteCustomerAction.
 * The restore button calls the view model inline, then shows a toast. Local placeholder strings
 * cover a blank phone, a missing deleter and a missing timestamp, so those lines always show text.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Customer
import com.example.ui.theme.StatBadCrimson
import com.example.ui.theme.StatGoodGreen
import com.example.ui.theme.TextMuted
import com.example.ui.viewmodel.AppViewModel
import com.example.util.JalaliHelper

/**
 * As a ColumnScope extension, this can only be called from inside a Column's content lambda.
 */
@Composable
internal fun ColumnScope.TrashCustomerCard(
    customer: Customer,
    viewModel: AppViewModel,
    context: Context
) {
    Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.End) {
        Text(customer.name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // ifBlank replaces both empty and whitespace-only phones with a placeholder.
        Text("شماره تلفن: ${customer.phone.ifBlank { "ثبت نشده" }}", color = TextMuted, fontSize = 11.sp)
        val deletedByName = customer.deletedBy ?: "نامشخص"
        val deletedAtRaw = customer.deletedAt
        // Date and time come from the same timestamp and are joined by a space; a null deletedAt
        // skips formatting and falls back to a placeholder.
        val deletedAtDate = deletedAtRaw?.let { ts ->
            "${JalaliHelper.getJalaliDate(ts)} ${JalaliHelper.getJalaliTime(ts)}"
        } ?: "تاریخ نامشخص"

        Text(
            "حذف شده توسط: $deletedByName در تاریخ: $deletedAtDate",
            color = StatBadCrimson.copy(alpha = 0.85f),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(12.dp))

        // SpaceBetween pushes the two buttons to opposite edges of the row.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            androidx.compose.material3.Button(
                modifier = Modifier
                    .height(34.dp)
                    .testTag("perm_delete_cust_${customer.id}"),
                onClick = PermanentDeleteCustomerAction(viewModel, customer, context),
                colors = ButtonDefaults.buttonColors(containerColor = StatBadCrimson),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text("حذف کامل", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }

            androidx.compose.material3.Button(
                modifier = Modifier
                    .height(34.dp)
                    .testTag("restore_cust_${customer.id}"),
                onClick = {
                    viewModel.restoreCustomer(customer.id)
                    android.widget.Toast.makeText(context, "حساب ${customer.name} و تراکنش\u200cهایش با موفقیت بازیابی شدند.", android.widget.Toast.LENGTH_SHORT).show()
                },
                colors = ButtonDefaults.buttonColors(containerColor = StatGoodGreen),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text("بازیابی ↺", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
