/*
 * Deserializes a budget allocation row, reading snake_case keys, and converts it to the domain
 * CommonBudgetAllocation.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.CommonBudgetAllocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommonBudgetAllocationDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    val month: String,
    val amount: Double,
    @SerialName("created_at") val createdAt: String
) {
    /**
     * createdAt is dropped in the conversion; the other four fields pass through unchanged.
     */
    fun toDomain(): CommonBudgetAllocation = CommonBudgetAllocation(
        id = id,
        userId = userId,
        month = month,
        amount = amount
    )
}
