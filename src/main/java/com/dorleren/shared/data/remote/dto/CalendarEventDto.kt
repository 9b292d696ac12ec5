package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remote DTO for a single calendar event.
 * Date and time values are kept as strings.
 */
@Serializable
data class CalendarEventDto(
    val id: String,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("household_id") val householdId: String? = null,
    val title: String,
    @SerialName("event_date") val eventDate: String,
    @SerialName("event_time") val eventTime: String? = null,
    val recurrence: String,
    @SerialName("recur_interval") val recurInterval: Int? = null,
    @SerialName("recur_unit") val recurUnit: String? = null
)
