/*
 * Checks how a common category is split between members in whole percentages: the even seed, the
 * seed from stored fractions, and the rule that the shares must total 100.
 */
package com.dorleren.ui.categories

import com.dorleren.shared.domain.model.CategorySplit
import com.dorleren.shared.domain.model.HouseholdMember
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The member split of a common category must sum to the whole before it can be saved. */
class MemberSplitRulesTest {
    private val three = listOf("a", "b", "c").map { HouseholdMember("h", it, it) }

    @Test fun aSplitOfThreeMembersMustSumToTheWhole() {
        val shares = mutableMapOf<String, Int>()
        seedEqualSplit(three, shares)
        // 100 does not divide by three, so the leftover point goes to the first member: 34 + 33 +
        // 33 = 100. Lowering c to 32 gives 99, which is refused.
        assertEquals(listOf(34, 33, 33), three.map { shares[it.userId] })
        assertTrue(memberSplitValid(three, shares))
        shares["c"] = 32
        assertFalse(memberSplitValid(three, shares))
    }

    @Test fun storedThirdsAreSeededToTheWholeAndSavedAsFractionsOfOne() {
        val shares = mutableMapOf<String, Int>()
        // Three stored 0.333 fractions add up to only 0.999, yet the seeded percentages must reach
        // 100 and convert back to fractions that sum to 1.
        seedSplitFromExisting(three, shares, three.map { CategorySplit("cat", it.userId, 0.333) })
        assertEquals(100, shares.values.sum())
        assertEquals(1.0, splitFractions(three, shares).sumOf { it.second }, 1e-9)
    }
}
