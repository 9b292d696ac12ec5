/*
 * Bundles every argument of a PrevuDialog call into one value, so a caller can keep a pending
 * dialog and show it later by invoking the object inside composition.
 */
package com.dorleren.ui.personal

import androidx.compose.runtime.Composable
import com.dorleren.shared.domain.usecase.goal.CommonGoalLine

/**
 * The fields are passed to PrevuDialog by position, so adding or reordering one means changing the
 * call in invoke to match.
 */
class PrevuDialogCall(
    val title: String,
    val initial: Double,
    val onSave: (Double) -> Unit,
    val onDismiss: () -> Unit,
    val suggestedAmount: Double?,
    val carriedIn: Double,
    val deficit: Double,
    val toAssignAvailable: Double,
    val fundSources: List<FundSource>,
    val onFund: (Double, List<SourceLeg>) -> Unit,
    val sourcingEnabled: Boolean,
    val goalFillPrevu: Double?,
    val goalMonthlyContribution: Double?,
    val commonGoalLines: List<CommonGoalLine>,
    val reference: @Composable (Double) -> Unit,
) {
    /**
     * Every captured value is forwarded unchanged to the Prévu dialog.
     */
    @Composable
    operator fun invoke() = PrevuDialog(title, initial, onSave, onDismiss, suggestedAmount, carriedIn, deficit, toAssignAvailable, fundSources, onFund, sourcingEnabled, goalFillPrevu, goalMonthlyContribution, commonGoalLines, reference)
}
