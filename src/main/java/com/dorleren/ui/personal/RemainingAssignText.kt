/*
 * Shows how much money would remain to assign if the edited planned amount v replaced its starting
 * value, and colours the text as an error when that remainder goes negative.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dorleren.ui.common.format2

class RemainingAssignText(
    private val edit: PrevuEdit,
    private val state: State<AllocationsUiState>
) {
    @Composable
    operator fun invoke(v: Double) {
        // Only the change counts: with toAssign 50, initial 30 and v 100, reste is 50 - 70 = -20.
        val reste = state.value.toAssign - (v - edit.initial)
        // The error colour starts below -0.005 rather than below zero, which tolerates tiny
        // floating-point leftovers.
        Text(
            "Reste à attribuer : ${
                format2(
                    reste
                )
            } $",
            style = MaterialTheme.typography.bodyMedium,
            color = if (reste < -0.005)
                MaterialTheme.colorScheme.error
            else
                MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
