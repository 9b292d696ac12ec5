/*
 * Creates a household with the given name through the repository and returns the repository's
 * Result unchanged.
 */
package com.dorleren.shared.domain.usecase.household

import com.dorleren.shared.data.repository.HouseholdRepository
import com.dorleren.shared.domain.model.Household

class CreateHouseholdUseCase(private val repository: HouseholdRepository) {
    suspend operator fun invoke(name: String): Result<Household> = repository.create(name)
}
