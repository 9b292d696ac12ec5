/*
 * Renders one category envelope of a lazy list by index: a budget row with spent and available
 * amounts, then a goal bar when the category has a goal. The tap and long-press actions are
 * memoized per category, so recomposition reuses them.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope
import com.dorleren.ui.common.format2

internal class CategoryEnvelopeItem(
    private val items: List<CategoryEnvelope>,
    private val categoryPrevuEdit: (CategoryEnvelope) -> PrevuEdit,
    private val onEditCategory: (String) -> Unit,
    private val prevuEdit: MutableState<PrevuEdit?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        with(scope) {
            val c = items[index]
            // Index 0 gets no divider, so dividers appear only between rows.
            if (index != 0) HorizontalDivider()
            // The colour follows available, not monthAmount: available -0.01 gives RED, and 0
            // gives GREEN.
            BudgetRow(
                label = c.name,
                value1 = format2(c.spent),
                value2 = format2(c.available),
                monthAmount = c.monthAmount,
                colorByMonthAmount = if (c.available < 0) RED else GREEN,
                onClick = remember(categoryPrevuEdit, c) {
                    // Only categoryPrevuEdit and c are keys; the action keeps the
                    // prevuEdit it was first built with.
                    OpenPrevuEditFromGroup(categoryPrevuEdit, c, prevuEdit)
                },
                onLongClick = remember(onEditCategory, c) { EditCategoryFromGroup(onEditCategory, c) },
            )
            c.goal?.let { goal ->
                GoalBar(g = goal)
            }
        }
    }
}
