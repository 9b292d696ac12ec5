/*
 * Reads and writes category goals in the Supabase `category_goals` table through the shared client
 * from SupabaseClientProvider, converting rows between CategoryGoalDto and the CategoryGoal domain
 * model. Every method wraps its work in runCatching, so network, decoding and authentication
 * errors come back as a failed Result instead of being thrown. Writes and deletes are keyed on the
 * signed-in user's id together with a personal category id, and fail when no user is signed in.
 * Saving looks up an existing row first and then either updates that row or inserts a new one.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.CategoryGoalDto
import com.dorleren.shared.data.repository.CategoryGoalRepository
import com.dorleren.shared.domain.model.CategoryGoal
import com.dorleren.shared.domain.model.GoalType

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest

import kotlinx.datetime.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Supabase implementation of [CategoryGoalRepository].
 * Stores and retrieves category goals from
 * the `category_goals` table in Supabase.
 */
class SupabaseCategoryGoalRepository : CategoryGoalRepository {

    private val client: SupabaseClient = SupabaseClientProvider.client

    /** Fetches all category goals from the table. */
    override suspend fun getAll(): Result<List<CategoryGoal>> = runCatching {
        // No user or category filter is applied here, unlike in upsert and delete.
        client.postgrest["category_goals"]
            .select()
            .decodeList<CategoryGoalDto>()
            .map { it.toDomain() }
    }

    /**
     * Creates or updates the current user's goal for a given personal category.
     * It first checks for an existing row, then updates it or inserts a new one,
     * and returns the row written.
     */
    override suspend fun upsert(
        personalCategoryId: String,
        type: GoalType,
        targetAmount: Double,
        dueDay: Int?,
        targetDate: Long?,
    ): Result<CategoryGoal> = runCatching {
        // With no signed-in user this throws, and runCatching returns it as a failed Result before
        // any request is sent.
        val userId = client.auth.currentUserOrNull()?.id
            ?: throw IllegalStateException("Not authenticated")

        val existing = client.postgrest["category_goals"]
            .select {
                filter {
                    eq("user_id", userId)
                    eq("personal_category_id", personalCategoryId)
                }
            }
            .decodeList<CategoryGoalDto>()
            .firstOrNull()

        // An existing row is updated by its own id and keeps its user and category ids; only a new
        // insert sets those two columns.
        val saved = if (existing != null) {
            client.postgrest["category_goals"].update(
                buildJsonObject {
                    put("type", type.name)
                    put("target_amount", targetAmount)
                    put("due_day", dueDay)
                    // Epoch milliseconds become an ISO-8601 string, so 0 becomes
                    // 1970-01-01T00:00:00Z; a null targetDate or dueDay writes JSON null and
                    // clears that column.
                    put("target_date", targetDate?.let { Instant.fromEpochMilliseconds(it).toString() })
                },
            ) {
                filter { eq("id", existing.id) }
                // Asking for the written row back gives the final decode something to read;
                // without it the list would be empty and first() would throw.
                select()
            }
        } else {
            client.postgrest["category_goals"].insert(
                buildJsonObject {
                    put("user_id", userId)
                    put("personal_category_id", personalCategoryId)
                    put("type", type.name)
                    put("target_amount", targetAmount)
                    put("due_day", dueDay)
                    put("target_date", targetDate?.let { Instant.fromEpochMilliseconds(it).toString() })
                },
            ) {
                select()
            }
        }

        // first() throws when no row comes back, and runCatching turns that into a failed Result.
        saved
            .decodeList<CategoryGoalDto>()
            .first()
            .toDomain()
    }

    /** Removes a category goal by the associated personal category ID. */
    override suspend fun delete(personalCategoryId: String): Result<Unit> = runCatching {
        val userId = client.auth.currentUserOrNull()?.id
            ?: throw IllegalStateException("Not authenticated")
        // Both filters limit the delete to the signed-in user's goal for this one category.
        client.postgrest["category_goals"].delete {
            filter {
                eq("user_id", userId)
                eq("personal_category_id", personalCategoryId)
            }
        }
    }
}
