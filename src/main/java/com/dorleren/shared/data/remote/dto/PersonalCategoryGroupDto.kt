/*
 * Maps a personal category group row to the domain PersonalCategoryGroup field for field; an
 * absent sort_order decodes as 0.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.PersonalCategoryGroup
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PersonalCategoryGroupDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    @SerialName("sort_order") val sortOrder: Int = 0,
) {
    fun toDomain(): PersonalCategoryGroup = PersonalCategoryGroup(
        id = id,
        userId = userId,
        name = name,
        sortOrder = sortOrder,
    )
}
