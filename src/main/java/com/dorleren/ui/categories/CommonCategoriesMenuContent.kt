/*
 * Renders the items of a dropdown that picks a category to reassign to, or none. Each click writes
 * its choice into the caller's reassignTarget state and closes the menu by setting menuOpen to
 * false.
 */
package com.dorleren.ui.categories

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorleren.shared.domain.model.Category
import com.dorleren.ui.common.ParityText
import com.dorleren.ui.common.ParityTextVariant

// Dropdown entries for choosing a reassignment target: "none" first, then every other category.
@Composable
internal fun ColumnScope.CommonCategoriesMenuContent(
    others: List<Category>,
    reassignTarget: MutableState<String?>,
    menuOpen: MutableState<Boolean>,
) {
    // A null reassignTarget stands for the "(none)" choice, and the same click also closes the
    // menu.
    DropdownMenuItem(
        text = { ParityText("(none)", variant = ParityTextVariant.Body) },
        onClick = {
            reassignTarget.value = null
            menuOpen.value = false
        },
    )
    // Items follow the order of others, and an empty list leaves only "(none)".
    for (c in others) {
        // The category's id, not its name, is stored, so categories with the same name still give
        // distinct targets.
        DropdownMenuItem(
            text = { ParityText(c.name, variant = ParityTextVariant.Body) },
            onClick = {
                reassignTarget.value = c.id
                menuOpen.value = false
            },
        )
    }
}
