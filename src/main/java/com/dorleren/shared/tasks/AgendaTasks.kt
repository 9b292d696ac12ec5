package com.dorleren.shared.tasks

import com.dorleren.shared.domain.tasks.Completion
import com.dorleren.shared.domain.tasks.HouseholdTask

/**
 * The household's task state, projected into calendar space.
 *
 * Read-only: the calendar shows the tasks, it doesn't edit them.
 *
 * @property tasks the recurring tasks to project.
 * @property completions done/skip events for the displayed week.
 * @property weekStart the start of the displayed week.
 */
data class AgendaTasks(
    val tasks: List<HouseholdTask>,
    val completions: List<Completion>,
    val weekStart: Int,
)
