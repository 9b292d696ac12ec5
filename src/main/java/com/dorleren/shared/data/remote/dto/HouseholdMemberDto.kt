/*
 * Deserializes a household membership record with snake_case keys and an optional embedded user,
 * then converts it into the domain HouseholdMember.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.HouseholdMember
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HouseholdMemberDto(
    @SerialName("household_id") val householdId: String,
    @SerialName("user_id") val userId: String,
    val users: UserEmbedDto? = null,
) {
    /**
     * A missing or null users embed yields an empty displayName instead of null.
     */
    fun toDomain() = HouseholdMember(
        householdId = householdId,
        userId = userId,
        displayName = users?.displayName ?: "",
    )
}
