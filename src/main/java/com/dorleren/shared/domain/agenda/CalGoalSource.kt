/*
 * Pairs a CategoryGoal with a name; CalSources lists these under persoGoals.
 */
package com.dorleren.shared.domain.agenda

data class CalGoalSource(val goal: CategoryGoal, val name: String)
