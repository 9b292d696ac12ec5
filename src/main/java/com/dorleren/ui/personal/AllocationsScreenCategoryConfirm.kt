/*
 * Confirm button for the add-category dialog: it creates the category in the view model, then
 * clears the group and closes the dialog.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AllocationsScreenCategoryConfirm(
    private val vm: AllocationsViewModel,
    private val nameState: MutableState<String>,
    private val groupIdState: MutableState<String?>,
    private val showAddCategory: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                vm.createCategory(nameState.value.trim(), groupIdState.value)
                groupIdState.value = null
                showAddCategory.value = false
            },
            enabled = nameState.value.isNotBlank()
        ) {
            Text("Ajouter")
        }
    }
}
