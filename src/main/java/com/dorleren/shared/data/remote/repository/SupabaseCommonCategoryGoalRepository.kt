/*
 * Reads and writes per-category goals in the common_category_goals table through the Supabase
 * Postgrest client, turning each row into a domain goal through CommonCategoryGoalDto. Every
 * method wraps its requests in runCatching, so request or decoding errors come back as a failed
 * Result instead of being thrown. upsert sends two separate requests: a lookup, then either an
 * update or an insert.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.CommonCategoryGoalDto
import com.dorleren.shared.data.repository.CommonCategoryGoalRepository
import com.dorleren.shared.domain.model.CommonCategoryGoal
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseCommonCategoryGoalRepository : CommonCategoryGoalRepository {

    /**
     * The client is read once from SupabaseClientProvider when the repository is created.
     */
    private val client: SupabaseClient = SupabaseClientProvider.client

    override suspend fun getAll(householdId: String): Result<List<CommonCategoryGoal>> =
        runCatching {
            client.postgrest["common_category_goals"]
                .select {
                    // Only rows for this household are returned; if none match, the result is an
                    // empty list, not a failure.
                    filter { eq("household_id", householdId) }
                }
                .decodeList<CommonCategoryGoalDto>()
                .map { it.toDomain() }
        }

    override suspend fun upsert(
        householdId: String,
        categoryId: String,
        targetAmount: Double,
        dueDay: Int
    ): Result<CommonCategoryGoal> =
        runCatching {
            // The lookup filters on category_id alone, and firstOrNull takes the first match or
            // null when there is none.
            val existing = client.postgrest["common_category_goals"]
                .select { filter { eq("category_id", categoryId) } }
                .decodeList<CommonCategoryGoalDto>()
                .firstOrNull()

            // Update the goal already stored for this category, otherwise insert a new one
            if (existing != null) {
                client.postgrest["common_category_goals"]
                    .update(
                        buildJsonObject {
                            put("target_amount", targetAmount)
                            put("due_day", dueDay)
                        }
                    ) {
                        // Filtering on the found row's id limits the update to that single row.
                        filter { eq("id", existing.id) }
                        // select() has the server send back the written row, which is then
                        // decoded; if the list is empty, first() fails the Result.
                        select()
                    }
                    .decodeList<CommonCategoryGoalDto>()
                    .first()
                    .toDomain()
            } else {
                client.postgrest["common_category_goals"]
                    .insert(
                        buildJsonObject {
                            put("household_id", householdId)
                            put("category_id", categoryId)
                            put("target_amount", targetAmount)
                            put("due_day", dueDay)
                        }
                    ) { select() }
                    .decodeList<CommonCategoryGoalDto>()
                    .first()
                    .toDomain()
            }
        }

    override suspend fun delete(categoryId: String): Result<Unit> =
        runCatching {
            client.postgrest["common_category_goals"]
                .delete { filter { eq("category_id", categoryId) } }
            // Every row with this category_id is deleted, and the response is not read.
            Unit
        }
}
