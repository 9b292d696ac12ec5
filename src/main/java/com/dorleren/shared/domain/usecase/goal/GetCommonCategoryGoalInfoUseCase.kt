package com.dorleren.shared.domain.usecase.goal

import com.dorleren.shared.data.repository.CommonCategoryGoalRepository
import com.dorleren.shared.data.repository.TransactionRepository
import com.dorleren.shared.domain.util.monthKey

/**
 * Per-goal target and due day of the household's common goals, plus how much was spent on that
 * common category in [month] and whether any transaction was booked on it in that month.
 */
class GetCommonCategoryGoalInfoUseCase(
    private val goals: CommonCategoryGoalRepository,
    private val transactions: TransactionRepository,
) {
    suspend operator fun invoke(month: String, householdId: String): Result<List<CommonCategoryGoalInfo>> =
        runCatching {
            val goalRows = goals.getAll(householdId).getOrThrow()
            // Skips loading transactions when the household has no common goals.
            if (goalRows.isEmpty()) return@runCatching emptyList()

            // Loads every transaction, then keeps only those on a common category whose monthKey
            // equals month.
            val monthTransactions = transactions.getAll().getOrThrow()
                .filter { it.commonCategoryId != null && monthKey(it.date) == month }

            goalRows.map { goal ->
                val goalTransactions = monthTransactions.filter { it.commonCategoryId == goal.categoryId }
                CommonCategoryGoalInfo(
                    categoryId = goal.categoryId,
                    target = goal.targetAmount,
                    dueDay = goal.dueDay,
                    spent = goalTransactions.sumOf { it.amount },
                    paid = goalTransactions.isNotEmpty(),
                )
            }
        }
}
