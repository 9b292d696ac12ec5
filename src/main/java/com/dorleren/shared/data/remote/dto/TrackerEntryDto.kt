/*
 * Turns a serialized tracker entry, whose timestamps are instant strings, into a domain
 * TrackerEntry with local date-times in a zone the caller picks.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.trackers.TrackerEntry
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional keys missing from the JSON decode to null.
 */
@Serializable
data class TrackerEntryDto(
    val id: String,
    @SerialName("tracker_id") val trackerId: String,
    val at: String,
    val slot: String? = null,
    val level: Int? = null,
    val value: Double? = null,
    val note: String? = null,
) {
    /**
     * Instant.parse throws on a malformed at or slot string, and a null slot stays null.
     */
    fun toDomain(tz: TimeZone): TrackerEntry = TrackerEntry(
        id = id,
        trackerId = trackerId,
        at = Instant.parse(at).toLocalDateTime(tz),
        slot = slot?.let { Instant.parse(it).toLocalDateTime(tz) },
        level = level,
        value = value,
        note = note,
    )
}
