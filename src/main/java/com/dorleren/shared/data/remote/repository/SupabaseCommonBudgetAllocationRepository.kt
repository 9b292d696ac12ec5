/*
 * Reads and writes monthly common-budget allocation rows through the Supabase client, with each
 * call wrapped in runCatching so that errors come back as a failed Result. setAmount finds the
 * signed-in user's row for a month, then deletes, updates, inserts or does nothing.
 * fundFromCategories sends the category deltas and a target delta to a server-side function in one
 * request.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.CommonBudgetAllocationDto
import com.dorleren.shared.data.repository.CommonBudgetAllocationRepository
import com.dorleren.shared.domain.model.AllocationDelta
import com.dorleren.shared.domain.model.CommonBudgetAllocation
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseCommonBudgetAllocationRepository : CommonBudgetAllocationRepository {
    private val client = SupabaseClientProvider.client

    /**
     * The client query has no user or month filter, so it selects every row the table returns and
     * maps each one to the domain model.
     */
    override suspend fun getAll(): Result<List<CommonBudgetAllocation>> = runCatching {
        client.from("common_budget_allocations").select()
            .decodeList<CommonBudgetAllocationDto>()
            .map { it.toDomain() }
    }

    override suspend fun setAmount(month: String, amount: Double): Result<Unit> = runCatching {
        // With no signed-in user, error throws inside runCatching, so the Result fails before any
        // query runs.
        val userId = client.auth.currentUserOrNull()?.id ?: error("Not authenticated")
        val existing = client.from("common_budget_allocations")
            .select { filter { eq("user_id", userId); eq("month", month) } }
            .decodeList<CommonBudgetAllocationDto>()
            .firstOrNull()
        // For example, 0.0 with a row deletes it, 0.0 with no row does nothing, 25.0 with a row
        // updates only its amount, and 25.0 with no row inserts one.
        when {
            amount == 0.0 && existing != null ->
                client.from("common_budget_allocations").delete {
                    filter { eq("id", existing.id) }
                }
            amount == 0.0 -> Unit
            existing != null ->
                client.from("common_budget_allocations").update(
                    buildJsonObject { put("amount", amount) }
                ) {
                    filter { eq("id", existing.id) }
                }
            else ->
                client.from("common_budget_allocations").insert(
                    listOf(
                        buildJsonObject {
                            put("user_id", userId)
                            put("month", month)
                            put("amount", amount)
                        }
                    )
                )
        }
    }

    override suspend fun fundFromCategories(
        month: String,
        targetDelta: Double,
        sourceLegs: List<AllocationDelta>,
    ): Result<Unit> = runCatching {
        val legs = buildJsonArray {
            sourceLegs.forEach { leg ->
                add(buildJsonObject {
                    put("category_id", JsonPrimitive(leg.categoryId))
                    put("month", JsonPrimitive(leg.month))
                    put("delta", JsonPrimitive(leg.delta))
                })
            }
        }
        // The value the rpc returns is never read, so the Result reports only success or a thrown
        // error.
        client.postgrest.rpc(
            "fund_common_budget",
            buildJsonObject {
                put("p_month", JsonPrimitive(month))
                put("p_target_delta", JsonPrimitive(targetDelta))
                put("p_legs", legs)
            },
        )
    }
}
