package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.CommonCategoryGoal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CommonCategoryGoalDto(
    val id: String,
    @SerialName("household_id") val householdId: String,
    @SerialName("category_id") val categoryId: String,
    @SerialName("target_amount") val targetAmount: Double,
    @SerialName("due_day") val dueDay: Int,
    @SerialName("created_at") val createdAt: String,
) {
    /**
     * Copies each field unchanged except createdAt, which is not passed to the domain goal at all.
     */
    fun toDomain(): CommonCategoryGoal = CommonCategoryGoal(
        id = id,
        householdId = householdId,
        categoryId = categoryId,
        targetAmount = targetAmount,
        dueDay = dueDay,
    )
}
