/*
 * Lists the current user's households exactly as the repository returns them, without filtering or
 * sorting.
 */
package com.dorleren.shared.domain.usecase.household

import com.dorleren.shared.data.repository.HouseholdRepository
import com.dorleren.shared.domain.model.Household

class GetMyHouseholdsUseCase(private val repository: HouseholdRepository) {
    suspend operator fun invoke(): Result<List<Household>> = repository.getForCurrentUser()
}
