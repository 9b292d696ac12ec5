package com.dorleren.ui.personal

import androidx.compose.runtime.Composable

/** Dismiss button of the prevu dialog. */
private class PrevuDismissButton(
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Dismiss only calls onDismiss; nothing entered is saved or funded.
        androidx.compose.material3.TextButton(
            onClick = onDismiss,
            content = `ComposableSingletons$AllocationsScreenKt`.`lambda-38`,
        )
    }
}
