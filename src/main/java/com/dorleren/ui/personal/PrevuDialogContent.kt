package com.dorleren.ui.personal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Confirm buttons of the prevu dialog.
 * When [needsSourcing], a fund button enabled when [covered], plus a fallback
 * button while not covered; else a lone save button.
 */
private class PrevuDialogContent(
    private val needsSourcing: Boolean,
    private val onSave: (Double) -> Unit,
    private val entered: Double,
    private val onFund: (Double, List<SourceLeg>) -> Unit,
    private val targetDelta: Double,
    private val covered: Boolean,
    private val picked: SnapshotStateList<Triple<FundSource, String, Unit>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (needsSourcing) {
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                // Legs are built from picked sources at click time, so later picks count; funding
                // needs full coverage.
                androidx.compose.material3.TextButton(
                    onClick = { onFund(targetDelta, buildLegs(picked)) },
                    enabled = covered,
                    content = `ComposableSingletons$AllocationsScreenKt`.`lambda-35`,
                )
                // The fallback is offered only while the picks don't cover the delta: with no legs
                // it saves the entered amount, else it funds with the partial legs.
                if (!covered) {
                    androidx.compose.material3.TextButton(
                        onClick = {
                            val legs = buildLegs(picked)
                            if (legs.isEmpty()) onSave(entered) else onFund(targetDelta, legs)
                        },
                        content = `ComposableSingletons$AllocationsScreenKt`.`lambda-36`,
                    )
                }
            }
        } else {
            // Without sourcing, the entered amount is saved directly.
            androidx.compose.material3.TextButton(
                onClick = { onSave(entered) },
                content = `ComposableSingletons$AllocationsScreenKt`.`lambda-37`,
            )
        }
    }
}
