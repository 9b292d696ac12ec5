package com.dorleren.ui.personal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope
import com.dorleren.ui.common.format2

/** Item content for regular envelopes, with a goal bar when the envelope has a goal. */
private class GoalBudgetItemContent(
    private val items: List<CategoryEnvelope>,
    private val categoryPrevuEdit: (CategoryEnvelope) -> Unit,
    private val onEditCategory: (CategoryEnvelope) -> Unit,
    private val prevuEditDelegate: MutableState<CategoryEnvelope?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // The divider goes between rows only; zero available counts as green, only negative is
        // red.
        if (index != 0) HorizontalDivider()
        BudgetRow(
            name = e.name,
            spent = format2(e.spent),
            available = format2(e.available),
            prevu = e.monthAmount,
            tintColor = if (e.available < 0) RED else GREEN,
            onPrevuEdit = GoalPrevuEditAction(categoryPrevuEdit, e, prevuEditDelegate),
            onEdit = GoalOnEditAction(onEditCategory, e),
        )
        // The goal bar is drawn under the row only when the envelope has a goal.
        e.goal?.let { GoalBar(it) }
    }
}
