/*
 * Lists project summaries for one household by passing its id to the repository and returning that
 * Result unchanged.
 */
package com.dorleren.shared.domain.usecase.project

import com.dorleren.shared.data.repository.ProjectRepository
import com.dorleren.shared.domain.model.ProjectSummary

class GetProjectsUseCase(private val repository: ProjectRepository) {
    suspend operator fun invoke(householdId: String): Result<List<ProjectSummary>> =
        repository.getAll(householdId)
}
