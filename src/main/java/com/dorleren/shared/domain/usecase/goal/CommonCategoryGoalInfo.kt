package com.dorleren.shared.domain.usecase.goal

/** Goal info for a common category: target, due day, amount spent and whether it is paid. */
data class CommonCategoryGoalInfo(
    val categoryId: String,
    val target: Double,
    val dueDay: Int,
    val spent: Double,
    val paid: Boolean,
)
