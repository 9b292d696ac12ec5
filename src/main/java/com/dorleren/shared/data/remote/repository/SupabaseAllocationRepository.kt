/*
 * Reads and writes per-month category allocations in the Supabase "allocations" table, wrapping
 * each outcome in a Result. setAmount first looks up the signed-in user's row for one category and
 * month, then deletes, updates or inserts it. applyAllocationDeltas sends a whole batch of signed
 * changes to a server-side function in one call.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.AllocationDto
import com.dorleren.shared.data.repository.AllocationRepository
import com.dorleren.shared.domain.model.Allocation
import com.dorleren.shared.domain.model.AllocationDelta
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseAllocationRepository : AllocationRepository {
    private val client = SupabaseClientProvider.client

    /**
     * No user filter is applied here, unlike in setAmount.
     */
    override suspend fun getAll(): Result<List<Allocation>> = runCatching {
        client.postgrest["allocations"]
            .select()
            .decodeList<AllocationDto>()
            .map { it.toDomain() }
    }

    override suspend fun setAmount(personalCategoryId: String, month: String, amount: Double): Result<Unit> = runCatching {
        // Throwing here ends runCatching early, so an unauthenticated call returns a failure and
        // sends no query.
        val userId = client.auth.currentUserOrNull()?.id
            ?: throw IllegalStateException("Not authenticated")

        // Fetch existing row to decide insert vs update vs delete.
        val existing = client.postgrest["allocations"]
            .select {
                // These filters pick the row for one user, category and month; firstOrNull takes
                // the first match, or null if none.
                filter {
                    eq("user_id", userId)
                    eq("personal_category_id", personalCategoryId)
                    eq("month", month)
                }
            }
            .decodeList<AllocationDto>()
            .firstOrNull()

        // Zero is checked first so an existing row is deleted rather than set to 0.0. For example,
        // 25.0 with a row updates only its amount, and 25.0 without one inserts a row.
        when {
            amount == 0.0 && existing != null -> {
                client.postgrest["allocations"]
                    .delete { filter { eq("id", existing.id) } }
            }
            amount == 0.0 -> {
                // Nothing to delete.
            }
            existing != null -> {
                client.postgrest["allocations"]
                    .update(buildJsonObject { put("amount", amount) }) {
                        filter { eq("id", existing.id) }
                    }
            }
            else -> {
                client.postgrest["allocations"]
                    .insert(
                        listOf(
                            buildJsonObject {
                                put("user_id", userId)
                                put("personal_category_id", personalCategoryId)
                                put("month", month)
                                put("amount", amount)
                            },
                        ),
                    )
            }
        }
    }

    override suspend fun applyAllocationDeltas(deltas: List<AllocationDelta>): Result<Unit> = runCatching {
        // Each delta becomes one object; an empty list still sends an empty array.
        val legs = buildJsonArray {
            deltas.forEach { delta ->
                addJsonObject {
                    put("category_id", delta.categoryId)
                    put("month", delta.month)
                    put("delta", delta.delta)
                }
            }
        }
        client.postgrest.rpc(
            "apply_allocation_deltas",
            buildJsonObject { put("p_legs", legs) },
        )
        // Discards the RPC reply so the block yields Unit.
        Unit
    }
}
