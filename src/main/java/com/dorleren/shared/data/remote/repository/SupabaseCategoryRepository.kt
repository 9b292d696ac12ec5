/*
 * Stores and reads household spending categories and their per-user share splits through Supabase
 * PostgREST tables and one database function. Every method wraps its calls in runCatching, so any
 * thrown error, including an empty result reaching first(), comes back as a failed Result instead
 * of propagating. Category rows and split rows are written in separate requests: create and update
 * write the category first and only then touch category_splits. Deletion is handed entirely to the
 * reassign_and_delete_category function. All requests share the one client read from
 * SupabaseClientProvider when the repository is built.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.CategoryDto
import com.dorleren.shared.data.remote.dto.CategorySplitDto
import com.dorleren.shared.data.repository.CategoryRepository
import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.CategorySplit
import com.dorleren.shared.domain.model.CategoryType
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseCategoryRepository : CategoryRepository {

    private val client = SupabaseClientProvider.client

    override suspend fun create(
        householdId: String,
        name: String,
        type: CategoryType,
        monthlyBudget: Double,
        splits: List<Pair<String, Double>>?,
        groupId: String?,
    ): Result<Category> = runCatching {
        // select() makes the insert return the stored row, so the database-assigned id is
        // available for the split rows; first() takes that single returned row.
        val row = client.postgrest["categories"]
            .insert(
                listOf(
                    buildJsonObject {
                        put("household_id", householdId)
                        put("name", name)
                        put("type", type.name)
                        put("monthly_budget", monthlyBudget)
                        // A null groupId is left out of the insert entirely rather than sent as
                        // JSON null.
                        if (groupId != null) put("group_id", groupId)
                    }
                )
            ) { select() }
            .decodeList<CategoryDto>()
            .first()

        // Splits are sent in a second request after the category exists; if that request throws,
        // the Result is a failure even though the category row is already stored.
        if (!splits.isNullOrEmpty()) {
            val splitsJson = buildJsonArray {
                for (split in splits) {
                    add(
                        buildJsonObject {
                            put("category_id", row.id)
                            put("user_id", split.first)
                            // Each pair maps to one row, so ("u1", 60.0) becomes user_id u1 with
                            // share_percent 60.0.
                            put("share_percent", split.second)
                        }
                    )
                }
            }
            client.postgrest["category_splits"]
                .upsert(splitsJson)
        }

        row.toDomain()
    }

    override suspend fun update(
        categoryId: String,
        name: String?,
        monthlyBudget: Double?,
        splits: List<Pair<String, Double>>?,
    ): Result<Category> = runCatching {
        // Only non-null arguments become columns, so passing null for name keeps the stored name;
        // with both arguments null the update object is empty.
        val updateFields = buildJsonObject {
            if (name != null) put("name", name)
            if (monthlyBudget != null) put("monthly_budget", monthlyBudget)
        }

        val row = client.postgrest["categories"]
            .update(updateFields) {
                filter { eq("id", categoryId) }
                select()
            }
            .decodeList<CategoryDto>()
            .first()

        // A null splits leaves the stored splits untouched, while an empty list deletes them all
        // and writes none.
        if (splits != null) {
            // Existing splits are removed first, then the new set is written.
            client.postgrest["category_splits"]
                .delete {
                    filter { eq("category_id", categoryId) }
                }

            if (splits.isNotEmpty()) {
                val splitsJson = buildJsonArray {
                    for (split in splits) {
                        add(
                            buildJsonObject {
                                // The caller's categoryId is used here, since it is the same key
                                // the delete above filtered on.
                                put("category_id", categoryId)
                                put("user_id", split.first)
                                put("share_percent", split.second)
                            }
                        )
                    }
                }
                client.postgrest["category_splits"]
                    .upsert(splitsJson)
            }
        }

        row.toDomain()
    }

    override suspend fun getAll(householdId: String): Result<List<Category>> = runCatching {
        client.postgrest["categories"]
            .select {
                filter { eq("household_id", householdId) }
            }
            .decodeList<CategoryDto>()
            .map { it.toDomain() }
    }

    override suspend fun getSplits(categoryId: String): Result<List<CategorySplit>> = runCatching {
        client.postgrest["category_splits"]
            .select {
                filter { eq("category_id", categoryId) }
            }
            .decodeList<CategorySplitDto>()
            .map { it.toDomain() }
    }

    override suspend fun delete(
        categoryId: String,
        reassignToCategoryId: String?,
    ): Result<Unit> = runCatching {
        val params = buildJsonObject {
            put("p_source", categoryId)
            // Without a reassignment target, p_target is omitted from the function's parameters
            // altogether.
            if (reassignToCategoryId != null) put("p_target", reassignToCategoryId)
        }
        client.postgrest.rpc("reassign_and_delete_category", params)
    }

    override suspend fun setGroup(categoryId: String, groupId: String?): Result<Unit> = runCatching {
        client.postgrest["categories"]
            .update(
                buildJsonObject {
                    // Unlike create, a null groupId is written here as JSON null, so the
                    // category's group_id column is cleared.
                    put("group_id", groupId)
                },
            ) {
                filter { eq("id", categoryId) }
            }
    }
}
