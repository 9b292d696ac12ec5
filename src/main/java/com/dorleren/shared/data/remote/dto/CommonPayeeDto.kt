/*
 * Holds a decoded payee record whose snake_case keys are bound by SerialName, and converts it to
 * the domain Payee.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.Payee
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommonPayeeDto(
    val id: String,
    @SerialName("household_id") val householdId: String,
    val name: String,
    @SerialName("last_category_id") val lastCategoryId: String? = null,
    @SerialName("created_at") val createdAt: String,
) {
    /**
     * Only id, name and lastCategoryId carry over, so householdId and createdAt are dropped.
     */
    fun toDomain() = Payee(id = id, name = name, lastCategoryId = lastCategoryId)
}
