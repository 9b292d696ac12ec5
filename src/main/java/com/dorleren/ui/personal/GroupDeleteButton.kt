/*
 * Renders the delete button of the group dialog, which closes that dialog on click. An empty group
 * is deleted at once. A non-empty group is instead stored in deleteGroupTarget, the shared state
 * that ConfirmDeleteButton and CancelDeleteButton act on, so the user first picks where its
 * envelopes go.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorleren.shared.domain.model.PersonalCategoryGroup

class GroupDeleteButton(
    private val group: PersonalCategoryGroup,
    private val state: State<AllocationsUiState>,
    private val model: AllocationsViewModel,
    private val groupDialog: MutableState<PersonalCategoryGroup?>,
    private val moveDestId: MutableState<String?>,
    private val deleteGroupTarget: MutableState<PersonalCategoryGroup?>
) {
    @Composable
    operator fun invoke() {
        // Membership is read from the state at click time, so envelopes added or moved since
        // composition are counted.
        TextButton(
            onClick = {
                val inGroup = state.value.categories.filter { it.groupId == group.id }
                groupDialog.value = null
                if (inGroup.isEmpty()) {
                    // With no envelopes there is nothing to relocate, so deleteGroup is called
                    // without an envelope list or destination.
                    model.deleteGroup(group.id)
                } else {
                    // Non-empty group: ask where its envelopes should go first
                    moveDestId.value = null
                    // The target is set after moveDestId is reset, so the deletion step never
                    // opens with a destination left over from an earlier group.
                    deleteGroupTarget.value = group
                }
            }
        ) { Text("Supprimer le groupe") }
    }
}
