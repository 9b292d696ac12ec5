/*
 * Draws a header for categories that belong to no group, summing their envelopes into one row. The
 * row has a collapse toggle and no edit action.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dorleren.shared.domain.model.PersonalCategoryGroup
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope

internal class UngroupedHeaderItem(
    private val groupsSorted: List<PersonalCategoryGroup>,
    private val isCollapsed: Boolean,
    private val ungrouped: List<CategoryEnvelope>,
    private val collapsed: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A divider is drawn only when at least one group exists; with no groups, this header is
        // drawn without a separator.
        if (groupsSorted.isNotEmpty()) {
            HorizontalDivider()
        }
        // An empty ungrouped list gives zero for all three totals.
        val spent = ungrouped.sumOf { it.spent }
        val available = ungrouped.sumOf { it.available }
        val monthAmount = ungrouped.sumOf { it.monthAmount }
        // "__none__" is the collapse key of the ungrouped section
        val onToggle = remember(isCollapsed) { { collapsed["__none__"] = !isCollapsed } }
        GroupHeaderRow("Sans groupe", isCollapsed, spent, available, monthAmount, onToggle, null)
    }
}
