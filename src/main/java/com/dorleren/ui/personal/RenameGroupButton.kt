/*
 * Renders the rename button of the group dialog: it sends the trimmed editName to the view model
 * for this group, then closes the dialog by clearing groupDialog.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorleren.shared.domain.model.PersonalCategoryGroup

class RenameGroupButton(
    private val model: AllocationsViewModel,
    private val group: PersonalCategoryGroup,
    private val editName: MutableState<String>,
    private val groupDialog: MutableState<PersonalCategoryGroup?>
) {
    @Composable
    operator fun invoke() {
        // Disabled while the name is blank, so the trimmed name sent is never empty.
        TextButton(
            onClick = {
                model.renameGroup(group.id, editName.value.trim())
                groupDialog.value = null
            },
            enabled = editName.value.isNotBlank()
        ) { Text("Renommer") }
    }
}
