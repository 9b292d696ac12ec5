/*
 * Renders a cancel text button that closes the add-category dialog and drops any chosen group id,
 * so the next add starts ungrouped.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AllocationsScreenCategoryCancel(
    private val showAddCategory: MutableState<Boolean>,
    private val groupIdState: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // Both states are cleared on click; the typed name is left as it was.
        TextButton(
            onClick = {
                showAddCategory.value = false
                groupIdState.value = null
            }
        ) {
            Text("Annuler")
        }
    }
}
