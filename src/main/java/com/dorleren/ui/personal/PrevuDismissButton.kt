/*
 * Shows a cancel button that just forwards its click to the given dismiss callback and keeps no
 * state of its own.
 */
package com.dorleren.ui.personal

import androidx.compose.runtime.Composable

/** Dismiss button of the prevu dialog. */
internal class PrevuDismissButton(
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        androidx.compose.material3.TextButton(
            onClick = onDismiss,
            content = { androidx.compose.material3.Text("Annuler") },
        )
    }
}
