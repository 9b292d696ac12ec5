/*
 * Maps a serialized task completion record, read by its snake_case JSON keys, into the domain
 * Completion and parses the window start into a date.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.tasks.Completion
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TaskCompletionDto(
    @SerialName("task_id") val taskId: String,
    @SerialName("window_start") val windowStart: String,
    @SerialName("done_by") val doneBy: String,
    @SerialName("done_at") val doneAt: String? = null,
    @SerialName("minutes_snapshot") val minutesSnapshot: Int,
) {
    /**
     * A missing done_at becomes an empty string; a windowStart that is not an ISO date like
     * 2024-03-04 makes parse throw.
     */
    fun toDomain(): Completion = Completion(
        taskId = taskId,
        windowStart = LocalDate.parse(windowStart),
        doneBy = doneBy,
        doneAt = doneAt ?: "",
        minutesSnapshot = minutesSnapshot,
    )
}
