package com.dorleren.shared.domain.usecase.allocation

import com.dorleren.shared.data.repository.AllocationRepository

/** Assigns an amount to a personal category's envelope for a given month. Negative amounts are rejected. */
class SetCategoryAllocationUseCase(private val repository: AllocationRepository) {
    suspend operator fun invoke(personalCategoryId: String, month: String, amount: Double): Result<Unit> {
        // Zero is accepted. On rejection the repository is never called, so the stored amount
        // stays unchanged.
        if (amount < 0.0) return Result.failure(IllegalArgumentException("Amount must be >= 0"))
        return repository.setAmount(personalCategoryId, month, amount)
    }
}
