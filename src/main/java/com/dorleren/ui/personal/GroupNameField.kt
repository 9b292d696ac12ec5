/*
 * Renders a single-line text field bound to the shared editName state, which the rename button
 * reads both for its enabled check and for the trimmed name it submits.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GroupNameField(
    private val editName: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        OutlinedTextField(
            value = editName.value,
            onValueChange = { editName.value = it },
            label = { Text("Nom du groupe") },
            singleLine = true
        )
    }
}
