package com.dorleren.shared.tasks

/**
 * One row of the all-tasks list: a recurring task's next occurrence.
 *
 * @property taskId the task id.
 * @property name the task name.
 * @property durationMinutes the task's duration.
 * @property whenLabel the day label of the next occurrence.
 * @property paused whether a pause keeps it out of the stack.
 */
data class UpcomingLine(
    val taskId: String,
    val name: String,
    val durationMinutes: Int,
    val whenLabel: String,
    val paused: Boolean,
)
