/*
 * Decodes one user's share of a category from snake_case JSON keys and converts it to the domain
 * CategorySplit.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.CategorySplit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CategorySplitDto(
    @SerialName("category_id") val categoryId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("share_percent") val sharePercent: Double,
) {
    /**
     * Passes sharePercent through unchanged, with no range check or rounding.
     */
    fun toDomain(): CategorySplit = CategorySplit(
        categoryId = categoryId,
        userId = userId,
        sharePercent = sharePercent,
    )
}
