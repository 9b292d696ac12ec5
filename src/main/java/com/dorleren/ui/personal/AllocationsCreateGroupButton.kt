/*
 * Creates a group from the trimmed pending name, then clears the name and closes the new-group
 * form at once; the new id reaches the category's group selection only whenever createGroup
 * invokes the callback.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AllocationsCreateGroupButton(
    viewModel: AllocationsViewModel,
    newGroupNameForCategory: MutableState<String>,
    newCategoryGroupId: MutableState<String?>,
    showNewGroupForCategory: MutableState<Boolean>,
) {
    // Disabled while the name is blank, so createGroup never gets an empty trimmed name from here.
    TextButton(
        onClick = {
            viewModel.createGroup(newGroupNameForCategory.value.trim()) { groupId ->
                newCategoryGroupId.value = groupId
            }
            newGroupNameForCategory.value = ""
            showNewGroupForCategory.value = false
        },
        enabled = newGroupNameForCategory.value.isNotBlank(),
        content = { Text("Créer") },
    )
}
