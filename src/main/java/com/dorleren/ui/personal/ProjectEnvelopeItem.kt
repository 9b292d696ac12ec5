/*
 * Draws one project envelope of a lazy list by index, showing its target, the user's total and the
 * user's month amount. Its tap action is built from the project, the view model and the shared
 * prevuEdit state.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorleren.shared.domain.usecase.allocation.ProjectEnvelope
import com.dorleren.ui.common.format2

internal class ProjectEnvelopeItem(
    private val items: List<ProjectEnvelope>,
    private val vm: AllocationsViewModel,
    private val prevuEdit: MutableState<PrevuEdit?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        with(scope) {
            val p = items[index]
            // The first row has no divider, so dividers sit only between rows.
            if (index != 0) HorizontalDivider()
            // The row is green only when myMonthAmount is strictly positive, and zero or negative
            // uses onSurfaceVariant. The action is keyed on p and vm only.
            BudgetRow(
                label = p.name,
                value1 = format2(p.target),
                value2 = format2(p.myTotal),
                monthAmount = p.myMonthAmount,
                colorByMonthAmount = if (p.myMonthAmount > 0) GREEN else MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = remember(p, vm) { AllocationsProjectPrevuAction(p, vm, prevuEdit) },
            )
        }
    }
}
