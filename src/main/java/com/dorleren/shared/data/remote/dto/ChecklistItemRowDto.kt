package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Checklist item row.
 *
 * [dueDate] is kept as the raw string it arrives in, or null when absent.
 */
@Serializable
data class ChecklistItemRowDto(
    val id: String,
    @SerialName("project_id") val projectId: String,
    val label: String,
    val done: Boolean = false,
    @SerialName("due_date") val dueDate: String? = null
)
