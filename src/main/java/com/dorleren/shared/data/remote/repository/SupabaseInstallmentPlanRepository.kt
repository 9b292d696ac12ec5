/*
 * Reads and creates rows of the Supabase "installment_plans" table through Postgrest, converting
 * each row from InstallmentPlanDto to the domain model. Both operations catch every Throwable and
 * return it as a failed Result instead of throwing.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.InstallmentPlanDto
import com.dorleren.shared.data.repository.InstallmentPlanRepository
import com.dorleren.shared.domain.model.InstallmentPlan
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseInstallmentPlanRepository : InstallmentPlanRepository {
    private val client = SupabaseClientProvider.client

    override suspend fun getAll(): Result<List<InstallmentPlan>> {
        return try {
            // No filter is applied, so every row the query returns is decoded and mapped.
            val plans = client.postgrest["installment_plans"]
                .select()
                .decodeList<InstallmentPlanDto>()
                .map { it.toDomain() }
            Result.success(plans)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override suspend fun create(
        personalCategoryId: String,
        monthlyAmount: Double,
        termMonths: Int,
    ): Result<InstallmentPlan> {
        return try {
            // With no signed-in user this throws, and the catch below turns it into a failure.
            val userId = client.auth.currentUserOrNull()?.id
                ?: throw IllegalStateException("Not authenticated")
            // The trailing select() asks the server to return the inserted row; first() throws if
            // the list comes back empty, which also ends as a failure.
            val plan = client.postgrest["installment_plans"]
                .insert(buildJsonObject {
                    put("user_id", userId)
                    put("personal_category_id", personalCategoryId)
                    put("monthly_amount", monthlyAmount)
                    put("term_months", termMonths)
                }) { select() }
                .decodeList<InstallmentPlanDto>()
                .first()
                .toDomain()
            Result.success(plan)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
