/*
 * Draws the common budget row and its goal bar inside a lazy list item, reading every value from
 * the shared UI state. Tapping the row fills the shared Prévu edit state with an editor for the
 * common budget. That editor can either save a new amount or fund it from personal sources, and
 * both go through the view model. The click handler reads state.value only when it runs, so the
 * editor opens with the latest figures rather than those from the last composition.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dorleren.ui.common.format2

/** The common budget row ("Ma part") followed by its goal bar. */
internal class AllocationsScreenCommonBudgetItem(
    private val state: androidx.compose.runtime.State<AllocationsUiState>,
    private val vm: AllocationsViewModel,
    private val personalFundSources: (excludeEnvelopeId: String?) -> List<FundSource>,
    private val prevuEdit: MutableState<PrevuEdit?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val spentDisplay = format2(state.value.commonSpent)
        val remainingDisplay = format2(state.value.commonRemaining)
        // Remaining shows red only when it is negative and green at zero or above. The click
        // handler is remembered per state, view model and source provider, so it is not rebuilt on
        // every recomposition.
        BudgetRow(
            "Ma part",
            spentDisplay,
            remainingDisplay,
            state.value.commonAllocated,
            if (state.value.commonRemaining < 0.0) RED else GREEN,
            remember(state, vm, personalFundSources) {
                {
                    // deficit turns an overspend into a positive amount: remaining -12.50
                    // gives 12.50, and zero or above gives 0. A negative amount to assign is
                    // clamped to 0.
                    prevuEdit.value = PrevuEdit(
                        title = "Prévu — Budget commun",
                        initial = state.value.commonAllocated,
                        deficit = if (state.value.commonRemaining < 0.0) -state.value.commonRemaining else 0.0,
                        toAssignAvailable = state.value.toAssign.coerceAtLeast(0.0),
                        fundSources = personalFundSources(null),
                        onFund = { given, srcs ->
                            vm.fundCommonWithSources(state.value.month, given, srcs)
                        },
                        onSave = { newAmount -> vm.setCommonAmount(newAmount) },
                        // Only while the goal target is still above what is already allocated
                        goalFillPrevu = state.value.commonGoalTarget.takeIf { it > state.value.commonAllocated + 0.005 },
                        sourcingEnabled = true,
                        commonGoalLines = state.value.commonGoalLines,
                    )
                }
            },
        )
        // isCurrentMonth is true only when the displayed month equals the current month, so any
        // other browsed month gets false. dayOfMonth is always today's day, whichever month is
        // shown.
        CommonGoalBar(
            allocated = state.value.commonAllocated,
            goalTarget = state.value.commonGoalTarget,
            goalDueDay = state.value.commonGoalDueDay,
            isCurrentMonth = state.value.month == com.dorleren.shared.domain.util.currentMonth(),
            dayOfMonth = com.dorleren.shared.domain.util.currentDayOfMonth(),
        )
    }
}
