/*
 * Holds an installment plan decoded from snake_case serialized fields and converts it to the
 * domain InstallmentPlan.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.InstallmentPlan
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InstallmentPlanDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("personal_category_id") val personalCategoryId: String,
    @SerialName("monthly_amount") val monthlyAmount: Double,
    @SerialName("term_months") val termMonths: Int,
    @SerialName("created_at") val createdAt: String,
) {
    /**
     * Copies every field except createdAt, which is not passed to the domain model.
     */
    fun toDomain(): InstallmentPlan = InstallmentPlan(
        id = id, userId = userId, personalCategoryId = personalCategoryId,
        monthlyAmount = monthlyAmount, termMonths = termMonths,
    )
}
