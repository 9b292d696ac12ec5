package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Project row for the agenda; a null household means a personal project. */
@Serializable
internal data class ProjectRowDto(
    val id: String,
    val name: String,
    @SerialName("household_id") val householdId: String? = null,
    @SerialName("target_amount") val targetAmount: Double? = null,
    @SerialName("target_date") val targetDate: String? = null,
)
