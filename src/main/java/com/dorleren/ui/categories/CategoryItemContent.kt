/*
 * Renders one category of a lazy list as a swipe-to-delete wrapper around a clickable row, with a
 * divider after it. The row reads usage counts and goal data from the shared UI state by category
 * id each time it composes. Swiping stores the category in the caller-owned pendingDelete holder
 * and clears reassignTarget, while clicking passes the category id to onEditCategory.
 */
package com.dorleren.ui.categories

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleren.shared.domain.model.Category
import com.dorleren.ui.common.ParityListRow
import com.dorleren.ui.common.SwipeToDeleteBox
import com.dorleren.ui.common.format2
import com.dorleren.ui.theme.CaptureRed
import com.dorleren.ui.theme.InkPrimary
import com.dorleren.ui.theme.InkTertiary
import com.dorleren.ui.theme.JetBrainsMono

// Swipeable, clickable category row followed by a divider.
internal class CategoryItemContent(
    private val items: List<Category>,
    private val pendingDelete: androidx.compose.runtime.MutableState<Category?>,
    private val reassignTarget: androidx.compose.runtime.MutableState<String?>,
    private val onEditCategory: (String) -> Unit,
    private val state: State<CategoriesUiState>
) {
    /**
     * Expects index to be a valid position in items; otherwise the lookup below throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Remembered per category, so the same callback instance is reused until the category
        // changes; clearing reassignTarget discards any earlier reassignment choice whenever a new
        // delete is staged.
        val onDelete = remember(category) { { pendingDelete.value = category; reassignTarget.value = null } }
        SwipeToDeleteBox(
            onDelete = onDelete,
        ) {
            // Keyed on onEditCategory too, so a new callback from the caller replaces the cached
            // lambda instead of leaving a stale one.
            val onClick = remember(onEditCategory, category) { { onEditCategory(category.id) } }
            // The title slot shows nothing when goalInfo has no entry for this category id.
            ParityListRow(
                onClick = onClick,
                leading = {
                    val usage = state.value.usageCounts[category.id] ?: 0
                    val isReadOnly = usage >= 2
                    Text(
                        text = buildAnnotatedString {
                            append(category.name)
                            // A category missing from usageCounts counts as 0; from 2 uses upward
                            // the name gets a red monospace READ-ONLY suffix, so usage 1 shows the
                            // bare name and usage 3 shows the suffix.
                            if (isReadOnly) {
                                withStyle(SpanStyle(
                                    color = CaptureRed,
                                    fontFamily = JetBrainsMono,
                                    fontWeight = FontWeight.Medium,
                                    letterSpacing = 0.48.sp,
                                )) {
                                    append(" · READ-ONLY")
                                }
                            }
                        },
                        style = MaterialTheme.typography.bodyLarge,
                        color = InkPrimary,
                    )
                },
                // Goal badge: spending on the category this month against its common goal.
                title = {
                    state.value.goalInfo[category.id]?.let { g ->
                        Text("Objectif : ${g.spent.format2()} $ / ${g.target.format2()} $", style = MaterialTheme.typography.labelMedium)
                    }
                },
                trailing = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        tint = InkTertiary,
                        modifier = Modifier.size(14.dp),
                    )
                },
            )
        }
        // The divider sits outside SwipeToDeleteBox, so it is not part of the swiped content.
        HorizontalDivider()
    }
}
