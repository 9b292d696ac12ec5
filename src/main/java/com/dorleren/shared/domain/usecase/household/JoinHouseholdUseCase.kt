/*
 * Joins a household by invite code and returns either the joined household or the repository's
 * failure as is.
 */
package com.dorleren.shared.domain.usecase.household

import com.dorleren.shared.data.repository.HouseholdRepository
import com.dorleren.shared.domain.model.Household

class JoinHouseholdUseCase(private val repository: HouseholdRepository) {
    suspend operator fun invoke(inviteCode: String): Result<Household> = 
        repository.join(inviteCode)
}
