/*
 * Adds two overflow menu items that rewrite the shared collapsed map of category sections. Each
 * then closes the menu by setting menuOpen to false.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Overflow menu items that expand or collapse every category group, then close the menu. */
internal class AllocationsScreenMenuItems(
    private val state: androidx.compose.runtime.State<AllocationsUiState>,
    private val collapsed: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val menuOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val onExpandAll = remember {
            {
                // Clearing removes every entry, so "Tout déplier" expands all sections by leaving
                // none marked as collapsed.
                collapsed.clear()
                menuOpen.value = false
            }
        }
        DropdownMenuItem(text = { Text("Tout déplier") }, onClick = onExpandAll)

        val onCollapseAll = remember(state) {
            {
                // Only groups present in the state at click time are marked; a group added later
                // has no entry and is not collapsed.
                state.value.groups.forEach { collapsed[it.id] = true }
                // Key of the ungrouped section
                collapsed["__none__"] = true
                menuOpen.value = false
            }
        }
        DropdownMenuItem(text = { Text("Tout replier") }, onClick = onCollapseAll)
    }
}
