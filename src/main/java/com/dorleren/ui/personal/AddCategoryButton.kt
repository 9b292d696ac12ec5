/*
 * Text button that moves the add flow from the chooser to the category form by flipping visibility
 * flags the caller owns and shares.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AddCategoryButton(
    private val showAddChooser: MutableState<Boolean>,
    private val newCategoryName: MutableState<String>,
    private val showAddCategory: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val onClick = remember {
            {
                showAddChooser.value = false
                // Clears the name first so the form never shows text left over from an earlier
                // entry.
                newCategoryName.value = ""
                showAddCategory.value = true
            }
        }
        TextButton(onClick = onClick) {
            Text("Catégorie")
        }
    }
}
