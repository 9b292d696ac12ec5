/*
 * Creates a project only when the shared validate function, which updates also use, returns null;
 * otherwise the first failed check's exception becomes a failed Result.
 */
package com.dorleren.shared.domain.usecase.project

import com.dorleren.shared.data.repository.ProjectRepository
import com.dorleren.shared.domain.model.Project

class CreateProjectUseCase(private val repository: ProjectRepository) {
    suspend operator fun invoke(
        householdId: String,
        name: String,
        targetAmount: Double,
        targetDate: Long?,
        splits: List<Pair<String, Double>>
    ): Result<Project> {
        val error = validate(name, targetAmount, splits)
        if (error != null) return Result.failure(error)
        return repository.create(householdId, name, targetAmount, targetDate, splits)
    }
}

// Splits must be non-empty and sum to 1.0 within a small tolerance.
fun validate(name: String, targetAmount: Double, splits: List<Pair<String, Double>>): Throwable? =
    when {
        name.isBlank() -> IllegalArgumentException("Name required")
        targetAmount <= 0 -> IllegalArgumentException("Target amount must be positive")
        // Shares 0.5 and 0.4999 sum to 0.9999, within 0.001 of 1.0, so they pass; shares 0.5 and
        // 0.49 sum to 0.99 and fail.
        splits.isEmpty() || kotlin.math.abs(splits.sumOf { it.second } - 1.0) > 0.001 ->
            IllegalArgumentException("Splits must sum to 1.0, got ${splits.sumOf { it.second }}")
        else -> null
    }
