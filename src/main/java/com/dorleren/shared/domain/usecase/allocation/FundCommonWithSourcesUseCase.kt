package com.dorleren.shared.domain.usecase.allocation

import com.dorleren.shared.data.repository.CommonBudgetAllocationRepository
import com.dorleren.shared.domain.model.AllocationDelta

/**
 * Funds the common budget for [month] by [targetDelta], drawing from the
 * categories in [sourceLegs]. Fails when [targetDelta] is not positive.
 */
class FundCommonWithSourcesUseCase(
    private val repository: CommonBudgetAllocationRepository
) {
    suspend operator fun invoke(
        month: String,
        targetDelta: Double,
        sourceLegs: List<AllocationDelta>
    ): Result<Unit> {
        // Zero and negative targets fail here, so the repository only receives positive amounts;
        // source legs are passed as given, even when empty.
        if (targetDelta <= 0.0) {
            return Result.failure(IllegalArgumentException("Target delta must be > 0"))
        }
        return repository.fundFromCategories(month, targetDelta, sourceLegs)
    }
}
