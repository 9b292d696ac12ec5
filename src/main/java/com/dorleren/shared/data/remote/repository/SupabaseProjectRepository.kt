/*
 * Stores household projects in Supabase Postgrest tables. Each project is backed by a category row
 * of type COMMON_PROJECT that holds the per-user share splits. Create writes the category, then
 * its splits, then the project row pointing at the category id. Update and delete act on both rows
 * through the project and category ids the caller passes. Summaries are built per project from
 * separate split and contribution queries. Contribution methods act only on the signed-in user's
 * rows. Every method runs inside runCatching, so request or decoding errors come back as a failed
 * Result. The writes are separate requests, so a failure partway leaves earlier writes in place.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.CategoryDto
import com.dorleren.shared.data.remote.dto.CategorySplitDto
import com.dorleren.shared.data.remote.dto.ProjectContributionAmountDto
import com.dorleren.shared.data.remote.dto.ProjectContributionDto
import com.dorleren.shared.data.remote.dto.ProjectDto
import com.dorleren.shared.data.repository.ProjectRepository
import com.dorleren.shared.domain.model.Project
import com.dorleren.shared.domain.model.ProjectContribution
import com.dorleren.shared.domain.model.ProjectSummary

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest

import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseProjectRepository : ProjectRepository {

    private val client: SupabaseClient = SupabaseClientProvider.client

    override suspend fun create(
        householdId: String,
        name: String,
        targetAmount: Double,
        targetDate: Long?,
        splits: List<Pair<String, Double>>
    ): Result<Project> = runCatching {
        // select() returns the inserted row so its generated id can link the splits and the
        // project. If no row comes back, first() throws and the Result fails.
        val categoryDto = client.postgrest["categories"]
            .insert(listOf(buildJsonObject {
                put("household_id", householdId)
                put("name", name)
                put("type", "COMMON_PROJECT")
                put("monthly_budget", 0.0)
            })) { select() }
            .decodeList<CategoryDto>()
            .first()

        // An empty list sends no request; otherwise all splits go in one upsert.
        if (splits.isNotEmpty()) {
            client.postgrest["category_splits"].upsert(buildJsonArray {
                splits.forEach { (userId, pct) ->
                    add(buildJsonObject {
                        put("category_id", categoryDto.id)
                        put("user_id", userId)
                        put("share_percent", pct)
                    })
                }
            })
        }

        client.postgrest["projects"]
            .insert(listOf(buildJsonObject {
                put("household_id", householdId)
                put("category_id", categoryDto.id)
                put("name", name)
                put("target_amount", targetAmount)
                // When targetDate is null the key is left out. Otherwise the epoch milliseconds
                // become an ISO-8601 UTC string, e.g. 0 becomes 1970-01-01T00:00:00Z.
                targetDate?.let {
                    put("target_date", Instant.fromEpochMilliseconds(it).toString())
                }
            })) { select() }
            .decodeList<ProjectDto>()
            .first()
            .toDomain()
    }

    override suspend fun getAll(householdId: String): Result<List<ProjectSummary>> = runCatching {
        val projects = client.postgrest["projects"]
            .select { filter { eq("household_id", householdId) } }
            .decodeList<ProjectDto>()

        // Each project costs two more queries, run one after another, so N projects take 1 + 2N
        // requests.
        projects.map { project ->
            val splits = client.postgrest["category_splits"]
                .select { filter { eq("category_id", project.categoryId) } }
                .decodeList<CategorySplitDto>()
                .map { it.toDomain() }

            val contributions = client.postgrest["project_contributions"]
                .select { filter { eq("project_id", project.id) } }
                .decodeList<ProjectContributionAmountDto>()

            // Sums every user's contributions for every month. A project with no contributions
            // gets 0.0.
            val total = contributions.fold(0.0) { acc, c -> acc + c.amount }

            ProjectSummary(
                project.toDomain(),
                splits,
                total
            )
        }
    }

    override suspend fun update(
        projectId: String,
        categoryId: String,
        name: String,
        targetAmount: Double,
        targetDate: Long?,
        splits: List<Pair<String, Double>>
    ): Result<Project> = runCatching {
        // Update category name
        client.postgrest["categories"]
            .update(buildJsonObject { put("name", name) }) {
                filter { eq("id", categoryId) }
            }

        // Replace splits
        client.postgrest["category_splits"].delete {
            // Clearing the old splits first means users missing from the new list lose their
            // share. An empty list leaves the category with no splits at all.
            filter { eq("category_id", categoryId) }
        }

        if (splits.isNotEmpty()) {
            client.postgrest["category_splits"].upsert(buildJsonArray {
                splits.forEach { (userId, pct) ->
                    add(buildJsonObject {
                        put("category_id", categoryId)
                        put("user_id", userId)
                        put("share_percent", pct)
                    })
                }
            })
        }

        // Update project row
        client.postgrest["projects"]
            .update(buildJsonObject {
                put("name", name)
                put("target_amount", targetAmount)
                // Unlike create, a null targetDate writes an explicit JSON null, which clears any
                // stored date.
                if (targetDate != null)
                    put("target_date", Instant.fromEpochMilliseconds(targetDate).toString())
                else
                    put("target_date", JsonNull)
            }) {
                filter { eq("id", projectId) }
                // If projectId matches no row, first() throws and the Result fails, but the
                // category name and splits have already been changed.
                select()
            }
            .decodeList<ProjectDto>()
            .first()
            .toDomain()
    }

    /**
     * The project row holds category_id, so it is removed before the category it points to.
     */
    override suspend fun delete(projectId: String, categoryId: String): Result<Unit> = runCatching {
        // Delete project first
        client.postgrest["projects"].delete { filter { eq("id", projectId) } }
        // Then delete category
        client.postgrest["categories"].delete { filter { eq("id", categoryId) } }
    }

    override suspend fun getMyContributions(): Result<List<ProjectContribution>> = runCatching {
        // error() throws inside runCatching, so a missing user becomes a failed Result.
        val userId = client.auth.currentUserOrNull()?.id ?: error("Not authenticated")
        client.postgrest["project_contributions"]
            .select { filter { eq("user_id", userId) } }
            .decodeList<ProjectContributionDto>()
            .map { it.toDomain() }
    }

    override suspend fun setContributionForMonth(
        projectId: String,
        month: String,
        amount: Double
    ): Result<Unit> = runCatching {
        val userId = client.auth.currentUserOrNull()?.id ?: error("Not authenticated")

        // Loads all of this user's contributions to the project and picks the month by the first
        // seven characters of the stored date, its year-month prefix. Only the first match is
        // used, so any other rows in that month stay untouched.
        val existing = client.postgrest["project_contributions"]
            .select {
                filter {
                    eq("user_id", userId)
                    eq("project_id", projectId)
                }
            }
            .decodeList<ProjectContributionDto>()
            .firstOrNull { it.date.substring(0, 7) == month }

        when {
            // An amount of zero means the month should have no row, so an existing one is deleted.
            amount == 0.0 && existing != null -> {
                client.postgrest["project_contributions"]
                    .delete { filter { eq("id", existing.id) } }
            }
            amount == 0.0 -> { /* nothing to remove */ }
            existing != null -> {
                client.postgrest["project_contributions"]
                    .update(buildJsonObject { put("amount", amount) }) {
                        filter { eq("id", existing.id) }
                    }
            }
            else -> {
                client.postgrest["project_contributions"]
                    .insert(listOf(buildJsonObject {
                        put("project_id", projectId)
                        put("user_id", userId)
                        put("amount", amount)
                        // New rows are dated at noon UTC on the first day of the month, which
                        // keeps the year-month prefix equal to month for the lookup above.
                        put("date", "${month}-01T12:00:00Z")
                    }))
            }
        }
    }
}
