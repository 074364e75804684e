/*
 * Draws one product row for a dashboard list, with prices in one group and name, category and
 * thumbnail in the other. The outer Row pushes the two groups to opposite ends, so the space
 * between them grows with the width. Prices are formatted by JalaliHelper.formatNumber and given a
 * fixed currency suffix.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.Product
import com.example.ui.theme.StatBadCrimson
import com.example.util.JalaliHelper

@Composable
internal fun DashboardProductItemContent(product: Product) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The sale price always shows, bold at 13 sp, above the smaller earlier price.
            Text(
                text = "${JalaliHelper.formatNumber(product.salePrice)} تومان",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The earlier price shows only when it is set and differs from the sale price. For
            // example, prevPrice 0, or prevPrice equal to salePrice, hides it, while 120000
            // against a salePrice of 100000 shows it struck through in crimson.
            if (product.prevPrice > 0 && product.prevPrice != product.salePrice) {
                Text(
                    text = "${JalaliHelper.formatNumber(product.prevPrice)} تومان",
                    color = StatBadCrimson,
                    fontSize = 10.sp,
                    textDecoration = TextDecoration.LineThrough
                )
            }
        }
        // The second group sets the text column and the thumbnail 8 dp apart and centres them
        // vertically against each other.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // TextAlign.Right keeps wrapped names flush right, while the column's End
                // alignment lines up the shorter of the two texts.
                Text(
                    text = product.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Right
                )
                Text(
                    text = product.category,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Right
                )
            }
            // The thumbnail is fixed at 40 dp square. It receives both the local image path and
            // the remote URL, plus the product name.
            ProductThumbnail(
                product.localImagePath,
                product.imageUrl,
                Modifier.size(40.dp),
                product.name
            )
        }
    }
}
