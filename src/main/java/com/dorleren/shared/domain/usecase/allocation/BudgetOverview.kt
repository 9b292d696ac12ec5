/*
 * Holds one budget snapshot: totals, plus category, project, future-month and credit-card lines.
 * The last two default to empty lists.
 */
package com.dorleren.shared.domain.usecase.allocation

data class BudgetOverview(
    val accountsTotal: Double,
    val totalAllocated: Double,
    val toAssign: Double,
    val commonAllocated: Double,
    val categories: List<CategoryEnvelope>,
    val projects: List<ProjectEnvelope>,
    val futureAllocations: List<FutureAllocation> = emptyList(),
    val creditCards: List<CreditCardLine> = emptyList()
)
