package com.dorleren.shared.domain.usecase.goal

import com.dorleren.shared.domain.model.CategoryGoal
import com.dorleren.shared.domain.model.GoalType
import kotlin.math.max
import kotlin.math.min

/**
 * Pure goal math. No repository dependencies, no clock: callers pass
 * the month context (current month?, day of month, days in month) so every
 * branch is testable.
 */
object GoalProgress {

    /**
     * @param goal the stored goal line
     * @param monthAmount the category's total for THIS period's month
     * @param available this period's own opening balance + monthAmount
     * @param isCurrentMonth the period is the calendar current month
     * @param dayOfMonth today's day-of-month (1..daysInMonth)
     * @param daysInMonth days in the period month
     * @param monthsUntilTarget (TARGET_BY_DATE goals only) months from now to the
     *   target date — the per-month contribution spreads the remaining gap over
     *   them. Null counts as one month.
     */
    fun compute(
        goal: CategoryGoal,
        monthAmount: Double,
        available: Double,
        isCurrentMonth: Boolean,
        dayOfMonth: Int,
        daysInMonth: Int,
        monthsUntilTarget: Int? = null,
    ): GoalInfo {
        // MONTHLY goals measure this month's total; BALANCE and TARGET_BY_DATE goals measure the
        // running balance.
        val current = if (goal.type == GoalType.MONTHLY) monthAmount else available
        // Half-cent tolerance, so rounding such as 99.999 against a 100 target still counts as
        // reached.
        val reached = current >= goal.targetAmount - EPS
        // Balance carried into this month, before this month's amounts.
        val openingBalance = available - monthAmount
        // Gap to target, floored at 0 once the balance reaches or exceeds it.
        val remaining = max(0.0, goal.targetAmount - available)

        val status: GoalStatus
        val quickFillPrevu: Double
        val monthlyContribution: Double
        when (goal.type) {
            GoalType.MONTHLY, GoalType.BALANCE -> {
                // Pace check vs. due day: only the current month can be behind.
                val dueDay = min(goal.dueDay ?: daysInMonth, daysInMonth)
                status = when {
                    reached -> GoalStatus.REACHED
                    isCurrentMonth && dayOfMonth > dueDay -> GoalStatus.BEHIND
                    else -> GoalStatus.ON_TRACK
                }
                quickFillPrevu = if (goal.type == GoalType.MONTHLY) {
                    // Never suggest less than what is already in the month: target 100 with 120
                    // logged gives 120.
                    max(goal.targetAmount, monthAmount)
                } else {
                    monthAmount + remaining
                    // BALANCE: fund the remaining gap in one shot.
                }
                monthlyContribution = if (goal.type == GoalType.MONTHLY) {
                    goal.targetAmount
                } else {
                    // Measured from the opening balance, so it stays put as this month's amounts
                    // come in: target 500, opening 300 gives 200.
                    max(0.0, goal.targetAmount - openingBalance)
                }
            }

            GoalType.TARGET_BY_DATE -> {
                // At least 1, so the division never hits zero and an overdue gap is asked for in
                // full.
                val eta = max(1, monthsUntilTarget ?: 1)
                // Zero or negative months means the target date has come, so an unreached goal is
                // behind; null counts as on track.
                status = when {
                    reached -> GoalStatus.REACHED
                    (monthsUntilTarget ?: 1) <= 0 -> GoalStatus.BEHIND
                    else -> GoalStatus.ON_TRACK
                }
                // Remaining 600 over 3 months with 50 logged gives 250.
                quickFillPrevu = monthAmount + remaining / eta
                monthlyContribution = max(0.0, goal.targetAmount - openingBalance) / eta
            }
        }

        // Progress is current over target, clamped to 0..1.
        return GoalInfo(
            type = goal.type,
            target = goal.targetAmount,
            dueDay = goal.dueDay,
            targetDate = goal.targetDate,
            current = current,
            status = status,
            progress = (current / goal.targetAmount).coerceIn(0.0, 1.0),
            quickFillPrevu = quickFillPrevu,
            monthlyContribution = monthlyContribution,
        )
    }

    private const val EPS = 0.005
}
