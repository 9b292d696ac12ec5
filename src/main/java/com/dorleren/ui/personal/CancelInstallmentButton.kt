/*
 * A composable wrapper around a caller-owned MutableState flag: invoking it draws a text button
 * labelled "Annuler", and the caller sees the change on recomposition.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Button content whose click sets showAddInstallment to false.
 */
internal class CancelInstallmentButton(
    private val showAddInstallment: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The remembered click lambda captures the state object passed on first composition.
        TextButton(
            onClick = remember { { showAddInstallment.value = false } },
            content = { Text("Annuler") },
        )
    }
}
