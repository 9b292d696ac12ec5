/*
 * Checks CalculateBalancesUseCase, which turns expenses in common categories into who owes whom,
 * using each category's member shares. In the cases shown, each expense credits its payer with the
 * amount and debits each member by the amount times their share. Opposing nets cancel, and what is
 * left is settled from debtors to creditors. Results are compared as debtor-to-creditor maps
 * rounded to the cent.
 */
package com.dorleren.shared.domain.usecase.balance

import com.dorleren.shared.domain.model.Balance
import com.dorleren.shared.domain.model.CategorySplit
import com.dorleren.shared.domain.model.Transaction
import com.dorleren.shared.domain.model.TransactionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CalculateBalancesUseCaseTest {
    private val calculate = CalculateBalancesUseCase()

    /**
     * A null common category puts the expense in a personal category with no common one. The id
     * only has to differ per payer and amount.
     */
    private fun tx(payer: String, amount: Double, common: String? = "cat") = Transaction(
        id = "t-$payer-$amount", userId = payer, accountId = "acc", type = TransactionType.EXPENSE,
        amount = amount, personalCategoryId = if (common == null) "perso" else null,
        commonCategoryId = common, date = 0L, description = null,
    )

    private fun splits(vararg shares: Pair<String, Double>) =
        shares.map { (user, share) -> CategorySplit("cat", user, share) }

    /** Debtor → (creditor → amount), rounded to the cent so float residue doesn't matter. */
    private fun List<Balance>.asMap() =
        associate { b -> b.userId to b.owes.mapValues { Math.round(it.value * 100) / 100.0 } }

    @Test
    fun payerIsCreditedAndEachMemberDebitedByShare() {
        val result = calculate(listOf(tx("a", 100.0)), mapOf("cat" to splits("a" to 0.6, "b" to 0.4)))
        // a nets +100 − 60 = +40 and b nets −40, so b owes a 40.
        assertEquals(mapOf("b" to mapOf("a" to 40.0)), result.asMap())

        // A payer outside the split is owed the whole amount, spread over the members.
        val outside = calculate(listOf(tx("a", 100.0)), mapOf("cat" to splits("b" to 0.7, "c" to 0.3)))
        assertEquals(mapOf("b" to mapOf("a" to 70.0), "c" to mapOf("a" to 30.0)), outside.asMap())
    }

    @Test
    fun transactionsWithoutCommonCategoryOrSplitsAreIgnoredEntirely() {
        val split = mapOf("cat" to splits("a" to 0.5, "b" to 0.5))
        assertTrue(calculate(listOf(tx("a", 100.0, common = null)), split).isEmpty())
        assertTrue(calculate(listOf(tx("a", 100.0, common = "other")), split).isEmpty())
        assertTrue(calculate(emptyList(), split).isEmpty())
    }

    @Test
    fun opposingDebtsNetOutAndResidueBelowAThousandthIsDropped() {
        val split = mapOf("cat" to splits("a" to 0.5, "b" to 0.5))
        assertTrue(calculate(listOf(tx("a", 100.0), tx("b", 100.0)), split).isEmpty())
        // b's net is -0.0005: below the margin, so nobody owes anything.
        assertTrue(calculate(listOf(tx("a", 50.0), tx("b", 49.999)), split).isEmpty())
        // The total is 100 with a share of 50 each, so a nets +30 and b nets −30.
        assertEquals(mapOf("b" to mapOf("a" to 30.0)), calculate(listOf(tx("a", 80.0), tx("b", 20.0)), split).asMap())
    }

    @Test
    fun oneDebtorIsSplitAcrossCreditorsLargestFirst() {
        // c carries the whole category: a paid 70 and b paid 30, so c owes both.
        val result = calculate(listOf(tx("b", 30.0), tx("a", 70.0)), mapOf("cat" to splits("c" to 1.0)))
        // c's net of −100 is settled as 70 to a and 30 to b.
        assertEquals(mapOf("c" to mapOf("a" to 70.0, "b" to 30.0)), result.asMap())
    }

    @Test
    fun threeWaySplitSettlesEveryoneAndTotalsMatchNets() {
        val split = mapOf("cat" to splits("a" to 1 / 3.0, "b" to 1 / 3.0, "c" to 1 / 3.0))
        // Nets: a +50, b -10, c -40.
        val result = calculate(listOf(tx("a", 90.0), tx("b", 30.0)), split).asMap()
        // Both debtors pay the single creditor a, and their debts add up to a's net of 50.
        assertEquals(mapOf("c" to mapOf("a" to 40.0), "b" to mapOf("a" to 10.0)), result)
    }
}
