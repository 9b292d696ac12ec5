/*
 * Holds one category goal row decoded from JSON, mapping snake_case keys onto Kotlin properties.
 */
package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the category id and type must be present; absent optional keys decode as null.
 */
@Serializable
data class CategoryGoalRowDto(
    @SerialName("personal_category_id") val personalCategoryId: String,
    val type: String,
    @SerialName("target_amount") val targetAmount: Double? = null,
    @SerialName("due_day") val dueDay: Int? = null,
    @SerialName("target_date") val targetDate: String? = null,
    @SerialName("recurrence_months") val recurrenceMonths: Int? = null,
)
