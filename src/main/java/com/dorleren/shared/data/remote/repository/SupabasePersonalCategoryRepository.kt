/*
 * Stores personal categories in the personal_categories table through the shared Supabase client
 * and maps the returned rows to domain objects; every call runs in runCatching, so thrown errors
 * come back as a failed Result.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.PersonalCategoryDto
import com.dorleren.shared.data.repository.PersonalCategoryRepository
import com.dorleren.shared.domain.model.PersonalCategory
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabasePersonalCategoryRepository : PersonalCategoryRepository {

    private val db = SupabaseClientProvider.client

    override suspend fun create(name: String, groupId: String?): Result<PersonalCategory> = runCatching {
        // Without a signed-in user, error() throws and the Result fails.
        val userId = db.auth.currentUserOrNull()?.id ?: error("Not authenticated")
        val row = buildJsonObject {
            put("user_id", userId)
            put("name", name)
            // A null groupId leaves group_id out of the insert entirely.
            if (groupId != null) put("group_id", groupId)
        }
        val dto = db.postgrest["personal_categories"].insert(listOf(row)) { select() }.decodeList<PersonalCategoryDto>().first()
        dto.toDomain()
    }

    override suspend fun getAll(): Result<List<PersonalCategory>> = runCatching {
        db.postgrest["personal_categories"].select().decodeList<PersonalCategoryDto>().map { it.toDomain() }
    }

    override suspend fun update(id: String, name: String, groupId: String?): Result<PersonalCategory> = runCatching {
        val body = buildJsonObject {
            put("name", name)
            // Unlike create, a null groupId is sent as JSON null, which clears the stored group.
            put("group_id", groupId)
        }
        val dto = db.postgrest["personal_categories"].update(body) {
            filter { eq("id", id) }
            select()
        }.decodeList<PersonalCategoryDto>().first()
        dto.toDomain()
    }

    override suspend fun delete(id: String): Result<Unit> = runCatching {
        // Deleting an id that matches no row still succeeds.
        db.postgrest["personal_categories"].delete { filter { eq("id", id) } }
        Unit
    }
}
