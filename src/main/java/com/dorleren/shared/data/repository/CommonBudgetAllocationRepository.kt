package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.AllocationDelta
import com.dorleren.shared.domain.model.CommonBudgetAllocation

interface CommonBudgetAllocationRepository {
    suspend fun getAll(): Result<List<CommonBudgetAllocation>>

    /**
     * Sets the common budget for one month; unlike AllocationRepository.setAmount, it takes no
     * category id.
     */
    suspend fun setAmount(month: String, amount: Double): Result<Unit>

    /**
     * Fills [targetDelta] of the common budget for [month] by taking
     * [sourceLegs] back.
     */
    suspend fun fundFromCategories(
        month: String,
        targetDelta: Double,
        sourceLegs: List<AllocationDelta>
    ): Result<Unit>
}
