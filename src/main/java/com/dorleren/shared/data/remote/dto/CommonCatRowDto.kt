/*
 * Holds one category row decoded from snake_case JSON keys; budget and due day default to null
 * when absent.
 */
package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CommonCatRowDto(
    val id: String,
    val name: String,
    @SerialName("monthly_budget") val monthlyBudget: Double? = null,
    @SerialName("due_day") val dueDay: Int? = null,
    val type: String,
)
