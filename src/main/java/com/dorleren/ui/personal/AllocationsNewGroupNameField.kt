/*
 * Text field for naming a new group inside the category form; pressing Done repeats the create
 * button's work, creating from the trimmed name, storing the returned id as the category's group,
 * then clearing the name and closing the form.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction

@Composable
internal fun AllocationsNewGroupNameField(
    viewModel: AllocationsViewModel,
    newGroupFocus: FocusRequester,
    newGroupNameForCategory: MutableState<String>,
    newCategoryGroupId: MutableState<String?>,
    showNewGroupForCategory: MutableState<Boolean>,
) {
    // Attaching newGroupFocus lets the caller move the cursor into this field.
    OutlinedTextField(
        value = newGroupNameForCategory.value,
        onValueChange = { newGroupNameForCategory.value = it },
        modifier = Modifier.focusRequester(newGroupFocus),
        label = { Text("Nom du groupe") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            if (newGroupNameForCategory.value.isNotBlank()) {
                // Blank names are ignored on Done, matching the create button's disabled state;
                // trimming turns "  Food " into "Food".
                viewModel.createGroup(newGroupNameForCategory.value.trim()) { gid -> newCategoryGroupId.value = gid }
                // The reset runs right after the call without waiting for the id callback, so the
                // id may be assigned after the form has closed.
                newGroupNameForCategory.value = ""
                showNewGroupForCategory.value = false
            }
        }),
        singleLine = true,
    )
}
