package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.Project
import com.dorleren.shared.domain.model.ProjectContribution
import com.dorleren.shared.domain.model.ProjectSummary

interface ProjectRepository {
    /**
     * Returns summaries, while create and update return a full Project.
     */
    suspend fun getAll(householdId: String): Result<List<ProjectSummary>>

    /**
     * `splits` is a list of `(user id, percentage)` pairs.
     */
    suspend fun create(
        householdId: String,
        name: String,
        targetAmount: Double,
        targetDate: Long?,
        splits: List<Pair<String, Double>>
    ): Result<Project>

    /**
     * Edits a project; same `splits` semantics as [create].
     */
    suspend fun update(
        projectId: String,
        categoryId: String,
        name: String,
        targetAmount: Double,
        targetDate: Long?,
        splits: List<Pair<String, Double>>
    ): Result<Project>

    /**
     * Takes the project's categoryId alongside projectId, as update does.
     */
    suspend fun delete(projectId: String, categoryId: String): Result<Unit>

    /**
     * Every contribution the current user made, across all projects.
     */
    suspend fun getMyContributions(): Result<List<ProjectContribution>>

    /**
     * Sets the contribution for one (project, month).
     */
    suspend fun setContributionForMonth(
        projectId: String,
        month: String,
        amount: Double
    ): Result<Unit>
}
