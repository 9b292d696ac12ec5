/*
 * Checks the household task scheduling functions against fixed dates in the week of Monday 6
 * January 2025, with Wednesday the 8th as today. One builder makes tasks, and by default each is
 * weekly, uses a week window, lasts 30 minutes, is active and is anchored on Monday 2 December
 * 2024. Completions are keyed by task id and by the start of the window they close. Each test
 * feeds tasks, completions and placements to an entry point (weekBasket, nextAppearance, drawPool
 * with draw, or notificationDigests) and checks the order, counts, urgencies and French labels
 * that come out.
 */
package com.dorleren.shared.domain.tasks

import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Semaines du lundi (weekStart = 1) ; le 6 janvier 2025 est un lundi. */
class TaskEngineTest {
    private val mon = LocalDate(2025, 1, 6)
    private val wed = LocalDate(2025, 1, 8)

    private fun task(
        id: String, unit: CadenceUnit = CadenceUnit.WEEK, every: Int = 1, kind: WindowKind = WindowKind.WEEK,
        pinned: Int? = null, owner: String? = null, anchor: LocalDate = LocalDate(2024, 12, 2),
        minutes: Int = 30, active: Boolean = true,
    ) = HouseholdTask(id, "h", id, minutes, unit, every, kind, pinned, owner, anchor, active)

    /**
     * The completion carries the task's own duration and user "me", the same user that the pool
     * and digest tests treat as the current one.
     */
    private fun done(t: HouseholdTask, start: LocalDate) = Completion(t.id, start, "me", "", t.durationMinutes)

    @Test
    fun weekBasketKeepsThisWeeksOccurrencesMostUrgentFirst() {
        val menage = task("menage", minutes = 60)
        val poubelles = task("poubelles", kind = WindowKind.DAY, pinned = 3, minutes = 15) // mercredi
        // Every two weeks from 30 December means windows in the weeks of 30 December and 13
        // January, so there is none this week and it must be absent from the basket.
        val biHebdo = task("vitres", every = 2, anchor = LocalDate(2024, 12, 30))
        val inactive = task("off", active = false)
        val basket = weekBasket(listOf(menage, poubelles, biHebdo, inactive), listOf(done(menage, mon)), emptyList(), mon, wed, 1)

        // The done menage stays in the basket, but poubelles comes first because its one-day
        // window closes today.
        assertEquals(listOf("poubelles", "menage"), basket.map { it.task.id })
        assertEquals(Occurrence(wed, wed), basket[0].occurrence)
        assertEquals(1.0, basket[0].urgency, 1e-9)
        // For a week window seen on Wednesday, Monday through Wednesday is 3 of the 7 days, giving
        // 3/7.
        assertEquals(3.0 / 7, basket[1].urgency, 1e-9)
        assertTrue(closesToday(basket[0], wed))
        // 75 is 60 + 15 minutes over the whole basket, and 15 equals poubelles alone, the only
        // entry not yet done.
        assertEquals(WeekLoad(75, 15), weekLoadMinutes(basket))
    }

    @Test
    fun missedCountsClosedWindowsBackToTheLastCompletion() {
        // Anchored on 9 December with no completion, the windows of 9, 16, 23 and 30 December have
        // all closed before this week, so 4 are missed.
        val t = task("t", anchor = LocalDate(2024, 12, 9))
        assertEquals(4, weekBasket(listOf(t), emptyList(), emptyList(), mon, wed, 1).single().missed)
        val ticked = listOf(done(t, LocalDate(2024, 12, 23)))
        // A completion in the window of 23 December leaves only the 30 December window closed and
        // unticked.
        assertEquals(1, weekBasket(listOf(t), ticked, emptyList(), mon, wed, 1).single().missed)
    }

    @Test
    fun aMonthlyTaskLandsInExactlyOneWeekOrInItsPlacedWeek() {
        val m = task("m", unit = CadenceUnit.MONTH, anchor = LocalDate(2025, 1, 1))
        // The Mondays 6, 13, 20 and 27 January, each used as both the week start and today.
        val weeks = (0..3).map { mon.plus(7 * it) }
        fun containing(placements: List<Placement>) =
            weeks.filter { w -> weekBasket(listOf(m), emptyList(), placements, w, w, 1).isNotEmpty() }
        assertEquals(1, containing(emptyList()).size)
        val placed = LocalDate(2025, 1, 20)
        // The placement moves the occurrence whose window began on 1 January into the week of 20
        // January, which becomes the only week holding it.
        assertEquals(listOf(placed), containing(listOf(Placement("m", LocalDate(2025, 1, 1), placed))))
    }

    @Test
    fun nextAppearanceSkipsDoneWindowsAndIsLabelled() {
        val weekly = task("w")
        // With this week's window ticked, the next appearance is the following Monday, 13 January.
        val next = nextAppearance(weekly, wed, listOf(done(weekly, mon)), emptyList(), listOf(weekly), 1)!!
        assertEquals(LocalDate(2025, 1, 13), next.week)
        assertEquals("la semaine prochaine", formatNextAppearance(next, wed, mon))
        assertEquals("cette semaine", formatNextAppearance(nextAppearance(weekly, wed, emptyList(), emptyList(), listOf(weekly), 1), wed, mon))

        fun day(pinned: Int) = task("d$pinned", kind = WindowKind.DAY, pinned = pinned).let {
            formatNextAppearance(nextAppearance(it, wed, emptyList(), emptyList(), listOf(it), 1), wed, mon)
        }
        // With Wednesday as today, pin 3 is today and pin 4 tomorrow. Pin 6 is this week's
        // Saturday, and pin 1 has passed, so it rolls to Monday 13 January.
        assertEquals("aujourd'hui", day(3))
        assertEquals("demain", day(4))
        assertEquals("samedi 11 janvier", day(6))
        assertEquals("lundi 13 janvier", day(1))

        val inactive = task("off", active = false)
        assertNull(nextAppearance(inactive, wed, emptyList(), emptyList(), listOf(inactive), 1))
        assertEquals("en pause", formatNextAppearance(null, wed, mon))

        val monthly = task("m", unit = CadenceUnit.MONTH, anchor = LocalDate(2025, 1, 1))
        val placed = listOf(Placement("m", LocalDate(2025, 1, 1), LocalDate(2025, 1, 20)))
        val nm = nextAppearance(monthly, wed, emptyList(), placed, listOf(monthly), 1)
        assertEquals("semaine du 20 janvier", formatNextAppearance(nm, wed, mon))
    }

    @Test
    fun poolKeepsOpenTasksOfMineOrFreeThatFitTheTimeLeft() {
        val tasks = listOf(
            task("libre", minutes = 20), task("moi", owner = "me", minutes = 30), task("autre", owner = "you"),
            task("long", minutes = 90), task("fait"), task("ecartee", minutes = 10),
        )
        val basket = weekBasket(tasks, listOf(done(tasks[4], mon)), emptyList(), mon, wed, 1)
        // With 30 minutes left for "me", libre (free, 20) and moi (mine, 30) fit. autre belongs to
        // someone else, long needs 90, fait is done and ecartee is in the excluded list.
        val pool = drawPool(basket, "me", 30, listOf("ecartee"))
        assertEquals(setOf("libre", "moi"), pool.map { it.task.id }.toSet())
        assertNull(draw(emptyList()) { 0.0 })
        // draw takes the random value from its lambda: 0.999 picks the last entry of the pool, and
        // an empty pool yields null.
        assertEquals(pool.last(), draw(pool) { 0.999 })
    }

    @Test
    fun notificationDigestsSplitTodayFromTheWeekForMyOpenTasks() {
        val tasks = listOf(
            task("Poubelles", kind = WindowKind.DAY, pinned = 3, minutes = 15),
            task("Ménage", minutes = 60), task("Chez l'autre", owner = "you"),
        )
        val d = notificationDigests(tasks, emptyList(), emptyList(), wed, 1, "me", 1).single()
        // Poubelles is due today and Ménage this week, while Chez l'autre belongs to "you" and
        // drops out. 75 is 15 + 60 minutes.
        assertEquals(DayDigest(wed, listOf("Poubelles"), listOf("Ménage"), 75), d)
        val note = buildTaskNotifications(listOf(d)).single()
        assertEquals("2 tâches", note.title)
        assertEquals("Aujourd'hui : Poubelles — Cette semaine : Ménage — 1 h 15", note.body)

        val many = DayDigest(wed, emptyList(), (1..8).map { "t$it" }, 45)
        // Eight names are cut to six followed by "+2", and 45 stays in minutes where 75 read as "1
        // h 15" above.
        assertEquals("Cette semaine : t1 · t2 · t3 · t4 · t5 · t6 · +2 — 45 min", buildTaskNotifications(listOf(many)).single().body)
        // A digest with nothing due produces no notification at all.
        assertTrue(buildTaskNotifications(listOf(DayDigest(wed, emptyList(), emptyList(), 0))).isEmpty())
    }

    /**
     * Shifts a date by a count of days through addDays, for building the Mondays of later weeks.
     */
    private fun LocalDate.plus(days: Int) = addDays(this, days)
}
