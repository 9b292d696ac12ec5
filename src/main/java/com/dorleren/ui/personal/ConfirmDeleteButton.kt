/*
 * Renders the button that confirms a group deletion: on click it asks the view model to delete the
 * group, passing the group's envelopes and the chosen destination, then clears the deletion target
 * so the step closes.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorleren.shared.domain.model.PersonalCategoryGroup
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope

class ConfirmDeleteButton(
    private val model: AllocationsViewModel,
    private val group: PersonalCategoryGroup,
    private val inGroup: List<CategoryEnvelope>,
    private val moveDestId: MutableState<String?>,
    private val deleteGroupTarget: MutableState<PersonalCategoryGroup?>
) {
    @Composable
    operator fun invoke() {
        // Each envelope is sent as an id-to-name pair, and the destination is passed as is, even
        // if it is still null.
        TextButton(
            onClick = {
                model.deleteGroup(
                    group.id,
                    inGroup.map { it.id to it.name },
                    moveDestId.value
                )
                deleteGroupTarget.value = null
            }
        ) { Text("Supprimer le groupe") }
    }
}
