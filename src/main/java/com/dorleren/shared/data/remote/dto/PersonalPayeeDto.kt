/*
 * Decodes a personal payee row whose JSON keys are snake_case and converts it into the domain
 * Payee model.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.Payee
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PersonalPayeeDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    @SerialName("last_category_id") val lastCategoryId: String? = null,
    @SerialName("created_at") val createdAt: String,
) {
    /**
     * Discards userId and createdAt; lastCategoryId stays null when its key is absent from the
     * row.
     */
    fun toDomain(): Payee = Payee(
        id = id,
        name = name,
        lastCategoryId = lastCategoryId,
    )
}
