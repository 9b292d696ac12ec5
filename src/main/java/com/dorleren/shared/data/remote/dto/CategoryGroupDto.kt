/*
 * Maps a serialized category group record with snake_case keys onto the domain CategoryGroup
 * model.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.CategoryGroup
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CategoryGroupDto(
    val id: String,
    @SerialName("household_id") val householdId: String,
    val name: String,
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("created_at") val createdAt: String,
) {
    /**
     * Copies every field except createdAt, which the domain model never receives; a missing
     * sort_order key decodes as 0.
     */
    fun toDomain(): CategoryGroup = CategoryGroup(
        id = id,
        householdId = householdId,
        name = name,
        sortOrder = sortOrder,
    )
}
