/*
 * Turns rows of the "personal_category_groups" table into domain groups for create, list, rename
 * and delete via the shared Supabase client. Each call runs in runCatching, so a missing session,
 * request error or decoding error returns Result.failure.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.PersonalCategoryGroupDto
import com.dorleren.shared.data.repository.PersonalCategoryGroupRepository
import com.dorleren.shared.domain.model.PersonalCategoryGroup
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabasePersonalCategoryGroupRepository : PersonalCategoryGroupRepository {

    private val client = SupabaseClientProvider.client

    override suspend fun create(name: String): Result<PersonalCategoryGroup> {
        return runCatching {
            // Without a signed-in user, error() throws before any request is sent.
            val userId = client.auth.currentUserOrNull()?.id
                ?: error("Not authenticated")
            val dto = client.postgrest["personal_category_groups"]
                .insert(buildJsonObject {
                    put("user_id", userId)
                    put("name", name)
                }) { select() }
                .decodeList<PersonalCategoryGroupDto>()
                .first()
            dto.toDomain()
        }
    }

    override suspend fun getAll(): Result<List<PersonalCategoryGroup>> = runCatching {
        client.postgrest["personal_category_groups"]
            .select()
            .decodeList<PersonalCategoryGroupDto>()
            .map { it.toDomain() }
    }

    override suspend fun update(id: String, name: String): Result<PersonalCategoryGroup> {
        return runCatching {
            val dto = client.postgrest["personal_category_groups"]
                .update(buildJsonObject { put("name", name) }) {
                    // No row with this id leaves the list empty, so first() fails the Result.
                    filter { eq("id", id) }
                    select()
                }
                .decodeList<PersonalCategoryGroupDto>()
                .first()
            dto.toDomain()
        }
    }

    override suspend fun delete(id: String): Result<Unit> {
        return runCatching {
            client.postgrest["personal_category_groups"]
                .delete { filter { eq("id", id) } }
            // Makes the Result hold Unit; a delete matching no row still succeeds.
            Unit
        }
    }
}
