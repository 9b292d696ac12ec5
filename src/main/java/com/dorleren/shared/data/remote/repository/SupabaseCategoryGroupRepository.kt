package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.CategoryGroupDto
import com.dorleren.shared.data.repository.CategoryGroupRepository
import com.dorleren.shared.domain.model.CategoryGroup
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseCategoryGroupRepository : CategoryGroupRepository {

    private val client = SupabaseClientProvider.client

    override suspend fun create(householdId: String, name: String): Result<CategoryGroup> {
        return try {
            val dto = client.postgrest["category_groups"]
                .insert(
                    buildJsonObject {
                        put("household_id", householdId)
                        put("name", name)
                    }
                ) {
                    // select() makes the insert return the new row for decoding; if the list comes
                    // back empty, first() throws and the call reports a failure.
                    select()
                }
                .decodeList<CategoryGroupDto>()
                .first()
            Result.success(dto.toDomain())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override suspend fun getAll(householdId: String): Result<List<CategoryGroup>> {
        return try {
            val rows = client.postgrest["category_groups"]
                .select {
                    // A household with no groups yields an empty list, still as a success.
                    filter { eq("household_id", householdId) }
                }
                .decodeList<CategoryGroupDto>()
            Result.success(rows.map { it.toDomain() })
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override suspend fun update(id: String, name: String): Result<CategoryGroup> {
        return try {
            val dto = client.postgrest["category_groups"]
                .update(
                    buildJsonObject { put("name", name) }
                ) {
                    filter { eq("id", id) }
                    // An id that matches no row returns an empty list, so first() throws and
                    // update reports a failure instead of a value.
                    select()
                }
                .decodeList<CategoryGroupDto>()
                .first()
            Result.success(dto.toDomain())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override suspend fun delete(id: String): Result<Unit> {
        return try {
            client.postgrest["category_groups"]
                .delete { filter { eq("id", id) } }
            // Succeeds even when no row had this id, since the delete result is not checked.
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
