/*
 * Holds a household record decoded from snake_case keys and turns it into the domain Household.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.Household
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HouseholdDto(
    val id: String,
    val name: String,
    @SerialName("invite_code") val inviteCode: String,
    @SerialName("created_by") val createdBy: String,
) {
    /**
     * Member records come from the caller, not from this record; if the caller passes none, the
     * Household has no members.
     */
    fun toDomain(
        members: List<HouseholdMemberDto> = emptyList(),
    ) = Household(
        id = id,
        name = name,
        inviteCode = inviteCode,
        createdBy = createdBy,
        members = members.map { it.toDomain() },
    )
}
