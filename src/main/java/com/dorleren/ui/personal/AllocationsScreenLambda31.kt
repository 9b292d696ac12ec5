package com.dorleren.ui.personal

import androidx.compose.runtime.Composable
import com.dorleren.shared.domain.usecase.goal.CommonGoalLine

class AllocationsScreenLambda31(
    val label: String,
    val amount: Double,
    val onChange: (Double) -> Unit,
    val onDismiss: () -> Unit,
    val total: Double?,
    val rate: Double,
    val low: Double,
    val high: Double,
    val items: List<FundSource>,
    val content: (Double, List<SourceLeg>) -> Unit,
    val enabled: Boolean,
    val first: Double?,
    val second: Double?,
    val others: List<CommonGoalLine>,
    val block: @Composable (Double) -> Unit,
) {
    /**
     * Every captured value is forwarded unchanged to the Prévu dialog.
     */
    @Composable
    operator fun invoke() = PrevuDialog(label, amount, onChange, onDismiss, total, rate, low, high, items, content, enabled, first, second, others, block)
}
