/*
 * Combines the month's total common allocations with this user's spent share from
 * GetCommonSpentUseCase; a failure from either becomes a failed Result.
 */
package com.dorleren.shared.domain.usecase.allocation

import com.dorleren.shared.data.repository.CommonBudgetAllocationRepository

class GetCommonEnvelopeUseCase(
    private val commonBudgetAllocations: CommonBudgetAllocationRepository,
    private val getCommonSpent: GetCommonSpentUseCase,
) {
    suspend operator fun invoke(
        month: String,
        householdId: String,
        userId: String,
    ): Result<CommonEnvelope> = runCatching {
        // Sums every allocation whose month equals month; if none match, the sum is 0.0.
        val allocated = commonBudgetAllocations.getAll().getOrThrow()
            .filter { it.month == month }
            .sumOf { it.amount }
        val spent = getCommonSpent(month, householdId, userId).getOrThrow()
        // remaining goes negative when spent exceeds allocated, e.g. 100 − 130 = −30.
        CommonEnvelope(
            allocated = allocated,
            spent = spent,
            remaining = allocated - spent,
        )
    }
}
