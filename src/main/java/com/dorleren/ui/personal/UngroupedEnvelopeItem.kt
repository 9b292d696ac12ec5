/*
 * Renders one regular envelope as a lazy-list row showing the spent and available amounts. Tapping
 * opens the prevu editor and a long press edits the category.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope
import com.dorleren.ui.common.format2

/** Item content for regular envelopes, with a goal bar when the envelope has a goal. */
internal class UngroupedEnvelopeItem(
    private val items: List<CategoryEnvelope>,
    private val categoryPrevuEdit: (CategoryEnvelope) -> PrevuEdit,
    private val onEditCategory: (String) -> Unit,
    private val prevuEdit: MutableState<PrevuEdit?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // Every row except the first gets a divider above it, so separators appear only between
        // rows.
        if (index != 0) HorizontalDivider()
        BudgetRow(
            label = e.name,
            value1 = format2(e.spent),
            value2 = format2(e.available),
            monthAmount = e.monthAmount,
            colorByMonthAmount = if (e.available < 0) RED else GREEN,
            onClick = OpenPrevuEditFromUngrouped(categoryPrevuEdit, e, prevuEdit),
            onLongClick = EditCategoryFromUngrouped(onEditCategory, e),
        )
        // The goal bar is drawn under the row only when the envelope has a goal.
        e.goal?.let { GoalBar(it) }
    }
}
