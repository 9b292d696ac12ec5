/*
 * Declares listing installment plans and creating one for a personal category from a monthly
 * amount and a term in months.
 */
package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.InstallmentPlan

interface InstallmentPlanRepository {
    suspend fun getAll(): Result<List<InstallmentPlan>>
    suspend fun create(personalCategoryId: String, monthlyAmount: Double, termMonths: Int): Result<InstallmentPlan>
}
