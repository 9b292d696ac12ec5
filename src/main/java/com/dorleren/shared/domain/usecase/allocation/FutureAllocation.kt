package com.dorleren.shared.domain.usecase.allocation

/**
 * A future-month allocation for a category.
 */
data class FutureAllocation(
    val categoryId: String,
    val categoryName: String,
    val month: String,
    val amount: Double
)
