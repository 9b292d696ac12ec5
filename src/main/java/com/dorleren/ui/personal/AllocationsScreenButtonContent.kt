package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Button content whose click sets showAddInstallmentDelegate to false.
 */
internal class AllocationsScreenButtonContent(
    private val showAddInstallmentDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Remembering the click lambda keeps one instance across recompositions.
        TextButton(
            onClick = remember { { showAddInstallmentDelegate.value = false } },
            content = { Text("Annuler") },
        )
    }
}
