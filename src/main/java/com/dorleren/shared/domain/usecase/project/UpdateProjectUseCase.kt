/*
 * Updates a project using the same validate checks as creation, so the rules for name, positive
 * target and summed splits match; the project and category ids are not checked here.
 */
package com.dorleren.shared.domain.usecase.project

import com.dorleren.shared.data.repository.ProjectRepository
import com.dorleren.shared.domain.model.Project

class UpdateProjectUseCase(private val repository: ProjectRepository) {
    suspend operator fun invoke(
        projectId: String,
        categoryId: String,
        name: String,
        targetAmount: Double,
        targetDate: Long?,
        splits: List<Pair<String, Double>>
    ): Result<Project> {
        val error = validate(name, targetAmount, splits)
        if (error != null) return Result.failure(error)
        return repository.update(projectId, categoryId, name, targetAmount, targetDate, splits)
    }
}
