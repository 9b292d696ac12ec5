/*
 * Fetches one household by id from the repository; a failed lookup comes back as the repository's
 * own failed Result.
 */
package com.dorleren.shared.domain.usecase.household

import com.dorleren.shared.data.repository.HouseholdRepository
import com.dorleren.shared.domain.model.Household

class GetHouseholdUseCase(private val repository: HouseholdRepository) {
    suspend operator fun invoke(householdId: String): Result<Household> = repository.get(householdId)
}
