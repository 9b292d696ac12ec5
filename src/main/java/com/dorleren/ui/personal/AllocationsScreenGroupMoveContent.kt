/*
 * Shows how many categories a group holds and lets the user pick where to move them. The pick is
 * written into the shared moveDestId state, which is read elsewhere.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorleren.shared.domain.model.PersonalCategoryGroup
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope
import com.dorleren.ui.common.DropdownField

/** Destination picker for moving a group's categories: another group or "Sans groupe" (blank id). */
internal class AllocationsScreenGroupMoveContent(
    private val group: PersonalCategoryGroup,
    private val inGroup: List<CategoryEnvelope>,
    private val state: androidx.compose.runtime.State<AllocationsUiState>,
    private val moveDestId: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("« ${group.name} » contient ${inGroup.size} catégorie(s). Où les déplacer ?")
            // The blank id comes first and stands for "Sans groupe". The group being emptied is
            // filtered out, so it can never be offered as its own destination.
            val destOptions = listOf("" to "Sans groupe") +
                state.value.groups.filter { it.id != group.id }
                    .map { it.id to it.name }
            // A null selection is shown as the blank option, and picking the blank option stores
            // null, so null and "Sans groupe" mean the same destination.
            DropdownField("Déplacer vers", destOptions, moveDestId.value ?: "", { moveDestId.value = it.ifBlank { null } }, Modifier.fillMaxWidth())
        }
    }
}
