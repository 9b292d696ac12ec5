/*
 * Outcome of a goal's month check: reached, on track, or behind.
 */
package com.dorleren.shared.domain.usecase.goal

enum class GoalStatus { REACHED, ON_TRACK, BEHIND }
