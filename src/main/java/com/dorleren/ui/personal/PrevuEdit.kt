package com.dorleren.ui.personal

import com.dorleren.shared.domain.usecase.goal.CommonGoalLine

/**
 * With only title, initial and onSave set, the defaults keep isSimple true. Any suggestion, goal
 * fill, positive deficit or common goal line selects the ledger instead. The default onFund does
 * nothing.
 */
data class PrevuEdit(
    val title: String,
    val initial: Double,
    /** Saves the new `prevu`. */
    val onSave: (Double) -> Unit,
    /** The suggested `prevu` to prefill; null when there is none. */
    val suggestedAmount: Double? = null,
    /** Rollover carried in from the previous month. */
    val carriedIn: Double = 0.0,
    /** Amount needed to bring this category back to zero. */
    val deficit: Double = 0.0,
    /** Money still available to assign. */
    val toAssignAvailable: Double = 0.0,
    /** Sources the cover can be funded from. */
    val fundSources: List<FundSource> = emptyList(),
    /** Applies the funded cover. */
    val onFund: (Double, List<SourceLeg>) -> Unit = { _, _ -> },
    val sourcingEnabled: Boolean = false,
    val goalFillPrevu: Double? = null,
    val goalMonthlyContribution: Double? = null,
    val commonGoalLines: List<CommonGoalLine> = emptyList(),
) {
    /** Simple "set the number" flow; otherwise the detailed ledger. */
    val isSimple: Boolean get() = suggestedAmount == null && goalFillPrevu == null && deficit <= 0.0 && commonGoalLines.isEmpty()
}
