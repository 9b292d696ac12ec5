/*
 * Checks isDueOn, and the helpers built on it, for each Frequency on fixed dates. dueDays walks
 * every day from its start to its end, both included, and keeps the days isDueOn accepts. Most
 * tests compare that walk with explicit date lists. paymentsDueOn and occurrenceKey are checked on
 * one day. The last test requires dueDatesUpTo to produce exactly the walk's list for every
 * Frequency, so the two must stay in step.
 */
package com.dorleren.shared.domain.recurring

import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecurrenceEngineTest {
    /**
     * An active BILL rule with amount 10.0. id fills both the first and fourth slots, and every
     * becomes intervalMonths.
     */
    private fun rule(freq: Frequency, anchor: LocalDate, every: Int? = null, active: Boolean = true, id: String = "r") =
        RecurringRule(id, "BILL", false, id, 10.0, false, freq, every, anchor, active)

    /**
     * Both ends are included. If from is after to, only from itself is tested.
     */
    private fun dueDays(r: RecurringRule, from: LocalDate, to: LocalDate): List<LocalDate> =
        generateSequence(from) { if (it < to) it.plus(1) else null }.filter { isDueOn(r, it) }.toList()

    /**
     * Uses epoch-day arithmetic, so month and year ends roll over correctly.
     */
    private fun LocalDate.plus(n: Int) = LocalDate.fromEpochDays(toEpochDays() + n)

    @Test
    fun dayStepRulesFallEveryOneOrTwoWeeksFromTheAnchorOnly() {
        val mon = LocalDate(2025, 1, 6)
        val weekly = rule(Frequency.WEEKLY, mon)
        // The walk starts weeks before the anchor, which shows that no due dates fall before it.
        assertEquals(listOf(mon, LocalDate(2025, 1, 13), LocalDate(2025, 1, 20)), dueDays(weekly, LocalDate(2024, 12, 20), LocalDate(2025, 1, 26)))
        assertEquals(listOf(mon, LocalDate(2025, 1, 20)), dueDays(rule(Frequency.BIWEEKLY, mon), mon, LocalDate(2025, 1, 26)))
        // An inactive rule is not due, even on its anchor.
        assertFalse(isDueOn(weekly.copy(active = false), mon))
    }

    @Test
    fun monthRulesClampTheAnchorDayToShortMonths() {
        val jan31 = LocalDate(2025, 1, 31)
        // Monthly from 31 January gives only 28 February between 1 February and 30 March, and 30
        // April is also due.
        assertEquals(listOf(LocalDate(2025, 2, 28)), dueDays(rule(Frequency.MONTHLY, jan31), LocalDate(2025, 2, 1), LocalDate(2025, 3, 30)))
        assertTrue(isDueOn(rule(Frequency.MONTHLY, jan31), LocalDate(2025, 4, 30)))
        val quarterly = rule(Frequency.EVERY_N_MONTHS, LocalDate(2024, 11, 15), every = 3)
        assertEquals(listOf(LocalDate(2024, 11, 15), LocalDate(2025, 2, 15), LocalDate(2025, 5, 15)),
            dueDays(quarterly, LocalDate(2024, 10, 1), LocalDate(2025, 6, 30)))
        // With intervalMonths 0, 15 December, one month after the anchor, is due.
        assertTrue(isDueOn(quarterly.copy(intervalMonths = 0), LocalDate(2024, 12, 15)))
        val semi = rule(Frequency.SEMI_MONTHLY, LocalDate(2025, 1, 20))
        // Semi-monthly from the 20th gives the 20th and the month's last day, in both January and
        // February.
        assertEquals(listOf(LocalDate(2025, 1, 20), LocalDate(2025, 1, 31), LocalDate(2025, 2, 20), LocalDate(2025, 2, 28)),
            dueDays(semi, LocalDate(2025, 1, 1), LocalDate(2025, 2, 28)))
    }

    @Test
    fun resolvedOccurrencesLeaveTheDaysPayments() {
        val day = LocalDate(2025, 3, 5)
        val rules = listOf(rule(Frequency.MONTHLY, LocalDate(2025, 1, 5), id = "a"),
            rule(Frequency.MONTHLY, LocalDate(2025, 1, 5), id = "b"), rule(Frequency.MONTHLY, LocalDate(2025, 1, 6), id = "c"))
        // Rules due on 5 March come back in input order. c, anchored on the 6th, is left out.
        assertEquals(listOf("a", "b"), paymentsDueOn(rules, emptySet(), day).map { it.id })
        // A resolved key removes only that rule on that exact day: a's key for the 5th drops a,
        // while b's key for the 4th leaves b.
        assertEquals(listOf("b"), paymentsDueOn(rules, setOf(occurrenceKey("a", day), occurrenceKey("b", day.plus(-1))), day).map { it.id })
        assertEquals("a:2025-03-05", occurrenceKey("a", day))
    }

    @Test
    fun dueDatesExpandUpToTheLimitAndMatchIsDueOn() {
        val until = LocalDate(2026, 3, 31)
        // A start after the limit gives an empty list.
        assertTrue(dueDatesUpTo(LocalDate(2025, 4, 1), Frequency.MONTHLY, LocalDate(2025, 3, 31)).isEmpty())
        assertEquals(listOf(LocalDate(2025, 1, 31), LocalDate(2025, 2, 28), LocalDate(2025, 3, 31)),
            dueDatesUpTo(LocalDate(2025, 1, 31), Frequency.MONTHLY, LocalDate(2025, 3, 31)))
        // 30 April is both the anchor and April's last day, so it appears once. May then gives the
        // 30th and the 31st.
        assertEquals(listOf(LocalDate(2025, 4, 30), LocalDate(2025, 5, 30), LocalDate(2025, 5, 31)),
            dueDatesUpTo(LocalDate(2025, 4, 30), Frequency.SEMI_MONTHLY, LocalDate(2025, 5, 31)))
        // Every 14 months from November 2024 reaches January 2026, within the 31 March 2026 limit.
        assertEquals(listOf(LocalDate(2024, 11, 10), LocalDate(2026, 1, 10)),
            dueDatesUpTo(LocalDate(2024, 11, 10), Frequency.EVERY_N_MONTHS, until, intervalMonths = 14))
        // For every Frequency, with an interval of 2, the expansion must equal the day walk from
        // the 30 January anchor. f.name labels any failing case.
        for (f in Frequency.values()) {
            val anchor = LocalDate(2025, 1, 30)
            val r = rule(f, anchor, every = 2)
            assertEquals(f.name, dueDays(r, anchor, until), dueDatesUpTo(anchor, f, until, intervalMonths = 2))
        }
    }
}
