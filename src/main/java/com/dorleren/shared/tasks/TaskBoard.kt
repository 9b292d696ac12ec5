package com.dorleren.shared.tasks

/**
 * The household-tasks board feed.
 *
 * Two faces: the STACK (one week's lines) and the ALL-TASKS reference list
 * (every recurring task's next occurrence).
 *
 * @property thisWeek the week's chips in stack order.
 * @property allTasks every recurring task's next occurrence.
 * @property minutesTotal the week's total minute budget.
 * @property minutesRemaining open minutes left in the stack.
 */
data class TaskBoard(
    val thisWeek: List<TaskLine>,
    val allTasks: List<UpcomingLine>,
    val minutesTotal: Int,
    val minutesRemaining: Int,
)
