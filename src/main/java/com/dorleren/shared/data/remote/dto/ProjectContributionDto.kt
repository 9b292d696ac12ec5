/*
 * Maps a serialized contribution record, whose snake_case keys are bound through SerialName, onto
 * the domain ProjectContribution.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.ProjectContribution
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProjectContributionDto(
    val id: String,
    @SerialName("project_id") val projectId: String,
    @SerialName("user_id") val userId: String,
    val amount: Double,
    val date: String,
    @SerialName("created_at") val createdAt: String
) {
    /**
     * The date text must be a full ISO-8601 instant; Instant.parse throws on anything else, and
     * the parsed value is passed on as epoch milliseconds.
     */
    fun toDomain(): ProjectContribution = ProjectContribution(
        id = id,
        projectId = projectId,
        userId = userId,
        amount = amount,
        date = Instant.parse(date).toEpochMilliseconds()
    )
}
