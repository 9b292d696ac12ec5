/*
 * Draws transaction rows for the dashboard: a chat-style bubble for expenses and a plain line for
 * repayments. Both show the amount through format2 with a trailing dollar sign, in an end-aligned
 * text of fixed width, so rows given the same amountColumnWidth line their amounts up.
 */
package com.dorleren.ui.dashboard

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorleren.shared.domain.model.Transaction
import com.dorleren.ui.common.format2

/** An expense as a chat bubble: the signed-in user's on the right, the others' on the left. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BubbleTransactionRow(
    transaction: Transaction,
    isMine: Boolean,
    authorName: String,
    amountColumnWidth: Dp,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // isMine sets both the side and the colour; for example, true gives an end-aligned bubble in
    // primaryContainer.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start) {
        // Tap and long press go to separate callbacks through combinedClickable, which needs the
        // ExperimentalFoundationApi opt-in.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (isMine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
        ) {
            Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column {
                    // A null description shows "Dépense".
                    Text(transaction.description ?: "Dépense", style = MaterialTheme.typography.bodyLarge)
                    Text(authorName, style = MaterialTheme.typography.labelMedium)
                }
                // format2 uses a dot, so 12.5 shows as "12.50 $". Text longer than the fixed width
                // wraps instead of widening the column.
                Text("${transaction.amount.format2()} $", Modifier.width(amountColumnWidth), textAlign = TextAlign.End)
            }
        }
    }
}

/** A repayment from one member to another. */
@Composable
fun ReimbursementRow(transaction: Transaction, fromName: String, toName: String, amountColumnWidth: Dp) {
    // SpaceBetween pushes the names to the start and the amount to the end. This row has no click
    // handling.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("$fromName → $toName", style = MaterialTheme.typography.bodyMedium)
        Text("${transaction.amount.format2()} $", Modifier.width(amountColumnWidth), textAlign = TextAlign.End)
    }
}
