package com.dorleren.shared.tasks

/**
 * A household task's fields, for the edit sheet.
 *
 * @property cadenceUnit the unit the cadence repeats in.
 * @property cadenceEvery the every-N value of the cadence.
 * @property pinnedWeekday the weekday the cadence is pinned to, else null.
 */
data class EditableTask(
    val id: String,
    val name: String,
    val durationMinutes: Int,
    val cadenceUnit: String,
    val cadenceEvery: Int,
    val pinnedWeekday: Int?,
    /** Shared-task owner uid, or null for household. */
    val ownerId: String?,
)
