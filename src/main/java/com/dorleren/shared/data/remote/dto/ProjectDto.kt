/*
 * Maps a serialized project record with snake_case keys onto the domain Project, converting its
 * optional target date to epoch milliseconds.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.Project
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because targetDate defaults to null, input that lacks the target_date key still decodes.
 */
@Serializable
data class ProjectDto(
    val id: String,
    @SerialName("household_id") val householdId: String,
    @SerialName("category_id") val categoryId: String,
    val name: String,
    @SerialName("target_amount") val targetAmount: Double,
    @SerialName("target_date") val targetDate: String? = null,
    @SerialName("created_at") val createdAt: String
) {
    /**
     * A null targetDate skips parsing and stays null, while a present one must be an ISO-8601
     * instant or Instant.parse throws.
     */
    fun toDomain(): Project = Project(
        id = id,
        householdId = householdId,
        categoryId = categoryId,
        name = name,
        targetAmount = targetAmount,
        targetDate = targetDate?.let { Instant.parse(it).toEpochMilliseconds() }
    )
}
