/*
 * Groups a goal's type, amount, and optional due day or target date.
 */
package com.dorleren.ui.personal

import com.dorleren.shared.domain.model.GoalType

data class GoalDraft(
    val type: GoalType,
    val amount: Double,
    val dueDay: Int?,
    val targetDate: Long?,
)
