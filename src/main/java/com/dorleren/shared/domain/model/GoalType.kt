/*
 * Fixed set of three kinds, used as the type of each CategoryGoal.
 */
package com.dorleren.shared.domain.model

enum class GoalType {
    MONTHLY,
    BALANCE,
    TARGET_BY_DATE
}
