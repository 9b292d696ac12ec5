package com.dorleren.shared.domain.trackers

import kotlinx.datetime.LocalDateTime

/**
 * An entry logged against a tracker.
 */
data class TrackerEntry(
    val id: String,
    val trackerId: String,
    val at: LocalDateTime,
    val slot: LocalDateTime?,
    val level: Int?,
    val value: Double?,
    val note: String?
)
