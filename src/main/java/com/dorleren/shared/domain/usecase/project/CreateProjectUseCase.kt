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
        // Checks name, amount and splits only; householdId and targetDate are not validated, and a
        // failure skips the repository.
        val error = validate(name, targetAmount, splits)
        if (error != null) return Result.failure(error)
        return repository.create(householdId, name, targetAmount, targetDate, splits)
    }
}
