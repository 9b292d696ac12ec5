package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A resolved occurrence of a recurring rule on its due date. */
@Serializable
internal data class RecurringOccurrenceDto(
    @SerialName("recurring_id") val recurringId: String,
    @SerialName("due_date") val dueDate: String,
)
