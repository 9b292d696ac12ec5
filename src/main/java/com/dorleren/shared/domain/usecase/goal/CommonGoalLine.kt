package com.dorleren.shared.domain.usecase.goal

/** One common category line with its name, amount and due day. */
data class CommonGoalLine(
    val categoryId: String,
    val name: String,
    val amount: Double,
    val dueDay: Int,
)
