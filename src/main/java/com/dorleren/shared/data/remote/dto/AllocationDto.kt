/*
 * Holds one allocation record decoded from JSON and converts it into the domain Allocation model.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.Allocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user_id, personal_category_id and created_at keys map to camelCase properties, and month and
 * createdAt stay unparsed strings.
 */
@Serializable
data class AllocationDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("personal_category_id") val personalCategoryId: String,
    val month: String,
    val amount: Double,
    @SerialName("created_at") val createdAt: String,
) {
    /**
     * Copies the fields one to one but does not pass on createdAt, so the domain object gets no
     * creation time from here.
     */
    fun toDomain(): Allocation = Allocation(
        id = id,
        userId = userId,
        personalCategoryId = personalCategoryId,
        month = month,
        amount = amount,
    )
}
