package com.dorleren.shared.domain.usecase.allocation

import com.dorleren.shared.data.repository.CommonBudgetAllocationRepository

/**
 * Records how much of the user's common-budget contribution is allocated for
 * the given month. Negative amounts are rejected. The upper bound is not
 * validated here; the caller is responsible for choosing a valid amount.
 */
class SetCommonBudgetAllocationUseCase(
    private val repository: CommonBudgetAllocationRepository,
) {
    suspend operator fun invoke(month: String, amount: Double): Result<Unit> =
        if (amount < 0.0) {
            // Rejection comes back as a failed Result rather than a thrown exception, so callers
            // see both outcomes the same way.
            Result.failure(IllegalArgumentException("Amount must be >= 0"))
        } else {
            // The repository's Result, including any failure, is returned unchanged.
            repository.setAmount(month, amount)
        }
}
