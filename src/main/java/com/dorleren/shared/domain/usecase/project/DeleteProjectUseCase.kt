/*
 * Deletes a project by passing both its project id and category id to the repository unchecked and
 * returning its Result.
 */
package com.dorleren.shared.domain.usecase.project

import com.dorleren.shared.data.repository.ProjectRepository

class DeleteProjectUseCase(private val repository: ProjectRepository) {
    suspend operator fun invoke(projectId: String, categoryId: String): Result<Unit> =
        repository.delete(projectId, categoryId)
}
