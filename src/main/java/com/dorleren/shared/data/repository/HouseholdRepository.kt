/*
 * Declares creating a household, fetching one by id, listing the current user's households and
 * joining one by invite code, each returning a Result.
 */
package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.Household

interface HouseholdRepository {
    suspend fun create(name: String): Result<Household>
    /**
     * An unknown id gives a failed Result.
     */
    suspend fun get(householdId: String): Result<Household>
    suspend fun getForCurrentUser(): Result<List<Household>>

    suspend fun join(inviteCode: String): Result<Household>
}
