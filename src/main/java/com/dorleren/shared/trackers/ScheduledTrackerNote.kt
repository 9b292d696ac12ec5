package com.dorleren.shared.trackers

/**
 * A scheduled tracker note: the day ([dateISO]), the time of day and the
 * title and body to show.
 */
data class ScheduledTrackerNote(
    val dateISO: String,
    val hour: Int,
    val minute: Int,
    val title: String,
    val body: String,
)
