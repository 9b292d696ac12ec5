package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A personal installment category row; monthly amount and due day are optional. */
@Serializable
data class InstallmentRowDto(
    @SerialName("personal_category_id") val personalCategoryId: String,
    @SerialName("monthly_amount") val monthlyAmount: Double? = null,
    @SerialName("due_day") val dueDay: Int? = null,
)
