/*
 * Checks a batch of allocation deltas and passes it to the repository in one call.
 */
package com.dorleren.shared.domain.usecase.allocation

import com.dorleren.shared.data.repository.AllocationRepository
import com.dorleren.shared.domain.model.AllocationDelta

class ApplyAllocationDeltasUseCase(private val repository: AllocationRepository) {
    suspend operator fun invoke(deltas: List<AllocationDelta>): Result<Unit> {
        // An empty list fails here and never reaches the repository.
        if (deltas.isEmpty()) return Result.failure(IllegalArgumentException("No deltas"))
        return repository.applyAllocationDeltas(deltas)
    }
}
