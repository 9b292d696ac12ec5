/*
 * Compares each installment plan with the expense transactions in its personal category. If
 * reading either the plans or the transactions fails, the whole result fails.
 */
package com.dorleren.shared.domain.usecase.installment

import com.dorleren.shared.data.repository.InstallmentPlanRepository
import com.dorleren.shared.data.repository.TransactionRepository
import com.dorleren.shared.domain.model.TransactionType

class GetInstallmentsUseCase(
    private val installmentPlans: InstallmentPlanRepository,
    private val transactions: TransactionRepository,
) {
    suspend operator fun invoke(): Result<List<InstallmentInfo>> = runCatching {
        // Plans are read first, so a failure here throws before any transactions are fetched.
        val plans = installmentPlans.getAll().getOrThrow()
        val allTransactions = transactions.getAll().getOrThrow()
        // We sum expenses in personal category as installment progress.
        val expenses = allTransactions.filter { it.type == TransactionType.EXPENSE }
        plans.map { plan ->
            val total = plan.monthlyAmount * plan.termMonths
            val paid = expenses
                .filter { it.personalCategoryId == plan.personalCategoryId }
                .sumOf { it.amount }
            // Overpayment is clamped, so paying 1300 against a total of 1200 gives remaining 0 and
            // paymentsLeft 0.
            val remaining = (total - paid).coerceAtLeast(0.0)
            // Partial months round up: with monthly 100, term 12 and 250 paid, the total is 1200
            // and remaining is 950, so 9.5 becomes 10 payments left.
            val remainingMonths =
                kotlin.math.ceil(remaining / plan.monthlyAmount).toInt()
            InstallmentInfo(
                categoryId = plan.personalCategoryId,
                monthlyAmount = plan.monthlyAmount,
                termMonths = plan.termMonths,
                total = total,
                paid = paid,
                remaining = remaining,
                paymentsLeft = remainingMonths,
            )
        }
    }
}
