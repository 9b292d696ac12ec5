package com.dorleren.shared.domain.usecase.allocation

import com.dorleren.shared.data.repository.ProjectRepository

/**
 * Records how much of the user's common-budget contribution is allocated to
 * [projectId] for the given month. The upper bound is not validated here; the
 * caller is responsible for choosing a valid amount. Negative amounts are
 * rejected.
 */
class SetProjectAllocationUseCase(
    private val repository: ProjectRepository,
) {
    suspend operator fun invoke(projectId: String, month: String, amount: Double): Result<Unit> =
        if (amount < 0.0) {
            // A negative amount fails here without touching the repository; callers get a failed
            // Result rather than an exception.
            Result.failure(IllegalArgumentException("Amount must be >= 0"))
        } else {
            // The repository's Result is returned unchanged.
            repository.setContributionForMonth(projectId, month, amount)
        }
}
