/*
 * Draws one group's header row in the lazy list, totalling the group's category envelopes. Its
 * callbacks toggle the group's entry in a collapse map keyed by group id, or put the group into
 * the dialog state.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dorleren.shared.domain.model.PersonalCategoryGroup
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope

internal class GroupHeaderItem(
    private val groupIndex: Int,
    private val group: PersonalCategoryGroup,
    private val isCollapsed: Boolean,
    private val cats: List<CategoryEnvelope>,
    private val collapsed: SnapshotStateMap<String, Boolean>,
    private val groupDialogState: MutableState<PersonalCategoryGroup?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Separator between groups, not above the first one
        if (groupIndex != 0) {
            HorizontalDivider()
        }
        // Totals are plain sums over the group's envelopes, so an empty list yields zero for all
        // three.
        val spent = cats.sumOf { it.spent }
        val available = cats.sumOf { it.available }
        val monthAmount = cats.sumOf { it.monthAmount }
        // Keyed on isCollapsed, so the stored lambda always writes the opposite of the state at
        // composition; for example, false becomes true.
        val onToggle = remember(group, isCollapsed) { { collapsed[group.id] = !isCollapsed } }
        val onEdit = remember(group) { { groupDialogState.value = group } }
        GroupHeaderRow(group.name, isCollapsed, spent, available, monthAmount, onToggle, onEdit)
    }
}
