package com.dorleren.shared.domain.usecase.goal

import com.dorleren.shared.domain.model.GoalType

/**
 * A computed view of one goal for a month. Derived from the goal and the
 * month's amounts.
 */
data class GoalInfo(
    val type: GoalType,
    val target: Double,
    val dueDay: Int?,
    val targetDate: Long?,
    /** Month total, or running balance, per the goal type. */
    val current: Double,
    val status: GoalStatus,
    /** 0.0..1.0, capped. */
    val progress: Double,
    /** Budget total needed this month to be on track (currency). */
    val quickFillPrevu: Double,
    /** Contribution to log this month to stay on track (currency). */
    val monthlyContribution: Double,
)
