/*
 * Closes the inline new-group form by lowering the shared flag; the pending group name and the
 * selected group id are not touched here.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AllocationsCancelGroupButton(showNewGroupForCategory: MutableState<Boolean>) {
    TextButton(
        onClick = { showNewGroupForCategory.value = false },
        content = { Text("Annuler") },
    )
}
