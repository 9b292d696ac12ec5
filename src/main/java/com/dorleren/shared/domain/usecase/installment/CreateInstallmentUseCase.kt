package com.dorleren.shared.domain.usecase.installment

import com.dorleren.shared.data.repository.InstallmentPlanRepository
import com.dorleren.shared.data.repository.PersonalCategoryRepository
import com.dorleren.shared.domain.model.InstallmentPlan

class CreateInstallmentUseCase(
    private val personalCategories: PersonalCategoryRepository,
    private val installmentPlans: InstallmentPlanRepository,
) {
    suspend operator fun invoke(name: String, monthlyAmount: Double, termMonths: Int): Result<InstallmentPlan> =
        runCatching {
            // All checks run before any repository write, so rejected input creates nothing and
            // surfaces as a failed Result.
            require(name.isNotBlank()) { "Name required" }
            require(monthlyAmount > 0.0) { "Monthly amount must be > 0" }
            require(termMonths > 0) { "Term must be > 0" }
            // The plan needs the new category's id, so the category comes first; it is deleted again
            // when the plan can't be made.
            val category = personalCategories.create(name).getOrThrow()
            installmentPlans.create(personalCategoryId = category.id, monthlyAmount = monthlyAmount, termMonths = termMonths)
                .onFailure { personalCategories.delete(category.id) }.getOrThrow()
        }
}
