package com.dorleren.shared.domain.usecase.balance

import com.dorleren.shared.domain.model.Balance
import com.dorleren.shared.domain.model.CategorySplit
import com.dorleren.shared.domain.model.Transaction

/**
 * Computes net balances from transactions and their common category splits.
 *
 * Algorithm:
 * 1. For each transaction, look up the splits of its common category (skip if none).
 * 2. Credit the payer (userId) with the full transaction amount.
 * 3. Debit each split participant by their proportional share of the amount.
 * 4. Positive net = others owe you; negative net = you owe them.
 * 5. Produce directed balances: each debtor with the creditors they pay and the amounts.
 */
class CalculateBalancesUseCase {

    operator fun invoke(
        transactions: List<Transaction>,
        splitsMap: Map<String, List<CategorySplit>>,
    ): List<Balance> {
        // net[userId] = total net credit (positive) or debit (negative)
        val net = mutableMapOf<String, Double>()

        for (tx in transactions) {
            // Transactions with no common category, or whose category has no splits entry, are
            // skipped entirely, so the payer is not credited for them either.
            val commonCategoryId = tx.commonCategoryId ?: continue
            val splits = splitsMap[commonCategoryId] ?: continue

            // Payer paid the entire amount
            net[tx.userId] = (net[tx.userId] ?: 0.0) + tx.amount

            // Each split participant owes their share
            for (split in splits) {
                // If a category's shares sum to 1.0, the debits equal the amount. For example, a
                // 100.0 payment split 0.6/0.4 gives debits of 60.0 and 40.0, so nets across users
                // sum to zero.
                val debit = tx.amount * split.sharePercent
                net[split.userId] = (net[split.userId] ?: 0.0) - debit
            }
        }

        // Separate into creditors (net > 0) and debtors (net < 0)
        val creditors = net.filter { it.value > 0.001 }.toMutableMap()
        // The 0.001 margin drops floating-point residue so near-zero users are neither debtors nor
        // creditors.
        val debtors = net.filter { it.value < -0.001 }
            .mapValues { -it.value } // make positive
            .toMutableMap()

        // Greedily match debtors to creditors
        val result = mutableMapOf<String, MutableMap<String, Double>>() // debtorId → (creditorId → amount)

        val creditorIter = creditors.entries.sortedByDescending { it.value }.map { it.key to it.value }
        val debtorIter = debtors.entries.sortedByDescending { it.value }.map { it.key to it.value }

        // Largest amounts first; partially settled entries go back to the front
        val cList = ArrayDeque(creditorIter)
        val dList = ArrayDeque(debtorIter)

        while (cList.isNotEmpty() && dList.isNotEmpty()) {
            val (creditorId, creditAmount) = cList.removeFirst()
            val (debtorId, debtAmount) = dList.removeFirst()

            val settled = minOf(creditAmount, debtAmount)
            // One side is always exhausted per pass, so a debtor/creditor pair meets at most once
            // and this assignment never overwrites.
            result.getOrPut(debtorId) { mutableMapOf() }[creditorId] = settled

            val remainingCredit = creditAmount - settled
            val remainingDebt = debtAmount - settled

            // A remainder goes back to the front so it is matched next, before smaller entries.
            if (remainingCredit > 0.001) cList.addFirst(creditorId to remainingCredit)
            if (remainingDebt > 0.001) dList.addFirst(debtorId to remainingDebt)
        }

        // Only debtors appear in the result; creditors show up only as keys in the inner maps.
        return result.map { (debtorId, toMap) ->
            Balance(debtorId, toMap)
        }
    }
}
