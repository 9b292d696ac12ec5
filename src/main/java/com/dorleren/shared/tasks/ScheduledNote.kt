package com.dorleren.shared.tasks

/**
 * A note pinned to a calendar date.
 *
 * @property dateISO the scheduled date, as an ISO date string.
 * @property title the note's title, one line on the calendar.
 * @property body the note's full text.
 */
data class ScheduledNote(
    val dateISO: String,
    val title: String,
    val body: String,
)
