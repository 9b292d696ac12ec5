package com.dorleren.shared.domain.usecase.allocation

import com.dorleren.shared.data.repository.CategoryRepository
import com.dorleren.shared.data.repository.TransactionRepository
import com.dorleren.shared.domain.model.CategoryType
import com.dorleren.shared.domain.util.monthKey

/**
 * Sums the current user's split share of every transaction in [month] that is assigned to a
 * COMMON category of the household. The share per category comes from
 * [CategoryRepository.getSplits]; categories without a split for this user count as 0 %.
 */
class GetCommonSpentUseCase(
    private val transactions: TransactionRepository,
    private val categories: CategoryRepository,
) {
    suspend operator fun invoke(month: String, householdId: String, userId: String): Result<Double> = runCatching {
        val commonIds = categories.getAll(householdId).getOrThrow()
            .filter { it.type == CategoryType.COMMON }
            .map { it.id }
            .toSet()
        // Returning early skips loading transactions and splits when the household has no COMMON
        // category.
        if (commonIds.isEmpty()) return@runCatching 0.0

        val commonTransactions = transactions.getAll().getOrThrow().filter { t ->
            val id = t.commonCategoryId
            // month must use the same format that monthKey produces, or nothing matches.
            id != null && id in commonIds && monthKey(t.date) == month
        }
        if (commonTransactions.isEmpty()) return@runCatching 0.0

        // Splits are fetched once per distinct category rather than once per transaction. The ids
        // are non-null because the filter above kept only ids found in commonIds.
        val splitShares = commonTransactions.map { it.commonCategoryId!! }.toSet().associateWith { id ->
            categories.getSplits(id).getOrThrow().firstOrNull { it.userId == userId }?.sharePercent ?: 0.0
        }
        // Each transaction adds amount × sharePercent of its category, as stored.
        commonTransactions.sumOf { t -> t.amount * (splitShares[t.commonCategoryId] ?: 0.0) }
    }
}
