package com.dorleren.ui.categories

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dorleren.shared.domain.model.Category
import com.dorleren.ui.common.SwipeToDeleteBox

// Swipeable category row followed by a divider.
internal class CategoryItemContent2(
    private val items: List<Category>,
    private val pendingDelete: androidx.compose.runtime.MutableState<Category?>,
    private val reassignTarget: androidx.compose.runtime.MutableState<Category?>,
    private val onEditCategory: (String) -> Unit,
    private val state: State<CategoriesUiState>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Rebuilt only when the category changes; the row content below is created again on every
        // composition.
        val onDelete = remember(category) { CategoryDeleteClickAlt(category, pendingDelete, reassignTarget) }
        SwipeToDeleteBox(
            onDelete = onDelete,
            content = CategorySwipeContent(onEditCategory, category, state),
        )
        // The divider is outside the swipe content, so it is not moved by the swipe.
        HorizontalDivider()
    }
}
