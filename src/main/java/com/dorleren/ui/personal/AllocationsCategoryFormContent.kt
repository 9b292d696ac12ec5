/*
 * Renders the category form body: a single-line name field followed by a group picker, both
 * writing straight into state holders owned by the caller. The picker lists the groups from the
 * current UI state behind a leading no-group entry. Its create option raises the same flag that
 * the cancel and create buttons lower, so this form and the new-group controls coordinate only
 * through that flag and the shared group id.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.dorleren.ui.common.DropdownField

@Composable
internal fun AllocationsCategoryFormContent(
    firstFocus: FocusRequester,
    newCategoryName: MutableState<String>,
    uiState: State<AllocationsUiState>,
    newCategoryGroupId: MutableState<String?>,
    showNewGroupForCategory: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The caller's firstFocus must be attached here before it can request focus on it; Next
        // has no keyboardActions, so focus movement is left to the default handling.
        OutlinedTextField(
            value = newCategoryName.value,
            onValueChange = { newCategoryName.value = it },
            modifier = Modifier.focusRequester(firstFocus),
            label = { Text("Nom") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true,
        )
        val groups = uiState.value.groups
        // The empty id stands for "no group"
        val groupOptions = listOf("" to "Sans groupe") + groups.map { it.id to it.name }
        // A null id is shown as the empty key so the no-group entry appears selected, and any
        // blank key coming back is stored as null: picking Sans groupe emits "", which becomes
        // null, so this picker never leaves a blank string in the id state.
        DropdownField(
            label = "Groupe",
            options = groupOptions,
            selectedValue = newCategoryGroupId.value ?: "",
            onValueChange = { newCategoryGroupId.value = it.ifBlank { null } },
            modifier = Modifier.fillMaxWidth(),
            onCreateOption = { showNewGroupForCategory.value = true },
            createOptionLabel = "+ Nouveau groupe…",
        )
    }
}
