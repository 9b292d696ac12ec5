/*
 * Maps a personal category row, whose columns are snake_case, to the domain PersonalCategory; an
 * absent group_id decodes as null.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.PersonalCategory
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PersonalCategoryDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    @SerialName("group_id") val groupId: String? = null
) {
    fun toDomain(): PersonalCategory = PersonalCategory(
        id = id,
        userId = userId,
        name = name,
        groupId = groupId
    )
}
