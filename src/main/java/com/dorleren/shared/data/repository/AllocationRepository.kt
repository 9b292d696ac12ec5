/*
 * Declares the contract for setting and reading per-month allocation amounts on personal
 * categories, singly or as several legs at once, each outcome wrapped in a Result.
 */
package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.Allocation
import com.dorleren.shared.domain.model.AllocationDelta

interface AllocationRepository {
    suspend fun setAmount(
        personalCategoryId: String,
        month: String,
        amount: Double
    ): Result<Unit>

    suspend fun getAll(): Result<List<Allocation>>

    /**
     * Applies several allocation legs in one call.
     */
    suspend fun applyAllocationDeltas(deltas: List<AllocationDelta>): Result<Unit>
}
