/*
 * Immutable amount recorded for one user against a month given as text.
 */
package com.dorleren.shared.domain.model

data class CommonBudgetAllocation(
    val id: String,
    val userId: String,
    val month: String,
    val amount: Double
)
