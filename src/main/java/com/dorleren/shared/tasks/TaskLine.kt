package com.dorleren.shared.tasks

/**
 * One stack chip: a task occurrence the week's plan offered.
 *
 * @property taskId the task id.
 * @property name the task name.
 * @property durationMinutes the chip's weight in the time blocks.
 * @property windowStartISO the occurrence's window start.
 * @property done whether the week's window is already closed (completion or
 *   skip).
 * @property urgency the ranking urgency.
 * @property closesToday whether the window's due day is today.
 * @property dueLabel the window's due marker stamped on the chip, possibly
 *   empty.
 * @property ownerId the owner of a shared task drawn from another member;
 *   null otherwise.
 */
data class TaskLine(
    val taskId: String,
    val name: String,
    val durationMinutes: Int,
    val windowStartISO: String,
    val done: Boolean,
    val urgency: Double,
    val closesToday: Boolean,
    val dueLabel: String,
    val ownerId: String?,
)
