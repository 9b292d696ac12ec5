/*
 * Maps a serialized task placement record into the domain Placement, parsing both date strings
 * into LocalDate values.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.tasks.Placement
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TaskPlacementDto(
    @SerialName("task_id") val taskId: String,
    @SerialName("window_start") val windowStart: String,
    @SerialName("placed_week") val placedWeek: String,
) {
    /**
     * Both strings must be ISO dates like 2024-03-04; if either fails to parse, this throws.
     */
    fun toDomain(): Placement = Placement(
        taskId = taskId,
        windowStart = LocalDate.parse(windowStart),
        placedWeek = LocalDate.parse(placedWeek),
    )
}
