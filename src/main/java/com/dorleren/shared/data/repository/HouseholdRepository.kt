package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.Household

interface HouseholdRepository {
    suspend fun create(name: String): Result<Household>
    /**
     * A successful Result may hold null, which is distinct from a failed lookup.
     */
    suspend fun get(householdId: String): Result<Household?>
    suspend fun getForCurrentUser(): Result<List<Household>>

    suspend fun join(inviteCode: String): Result<Household>
}
