/*
 * Fixes the agenda functions on known dates around a Monday, 27 January 2025. agenda merges
 * CalSources, user events, pay settings, tasks and completions into days of LigneAgenda lines,
 * whose ids encode source, item and date. With a second argument of 1, the window runs from today
 * through the following Monday, and only days that hold lines are returned. agendaDigest turns
 * those days into dated notes. The month helpers, which take a 0-based month, compute goal dates,
 * pay dates and event occurrences.
 */
package com.dorleren.shared.domain.agenda

import com.dorleren.shared.domain.recurring.Frequency
import com.dorleren.shared.domain.tasks.CadenceUnit
import com.dorleren.shared.domain.tasks.Completion
import com.dorleren.shared.domain.tasks.HouseholdTask
import com.dorleren.shared.domain.tasks.WindowKind
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Agenda d'une semaine à cheval sur janvier et février 2025 (le 27 janvier est un lundi). */
class AgendaEngineTest {
    private val today = LocalDate(2025, 1, 27)
    private fun d(m: Int, day: Int) = LocalDate(2025, m, day)
    /**
     * Empty CalSources, for tests that feed only events or tasks.
     */
    private val none = CalSources(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())

    /**
     * The id doubles as the event's title, and the event does not recur.
     */
    private fun event(id: String, date: LocalDate, time: String?, household: String? = null) =
        UserEvent(id, household, id, date, time, RecurrenceType.NONE, null, null)

    @Test
    fun mergesEverySourceWithinTheWindowAcrossTheMonthBoundary() {
        val sources = CalSources(
            persoGoals = emptyList(),
            persoInstallments = listOf(CalInstallment("c1", "Télé", 1, 50.0)),
            commonCats = listOf(CalCommonCat("k31", "Loyer", 31, 900.0), CalCommonCat("k2", "Internet", 2, 40.0)),
            projects = listOf(CalProjectSource("p", "Vélo", 300.0, d(1, 30), CalScope.COMMUN)),
            deadlines = listOf(
                CalDeadline("a", "a", d(1, 29), CalScope.PERSO, "Devis", "Vélo", done = false),
                CalDeadline("b", "b", d(1, 29), CalScope.PERSO, "Payé", "Vélo", done = true),
            ),
            transfers = listOf(CalTransferSource("t", "Épargne", 100.0, LocalDate(2024, 11, 29), Frequency.MONTHLY, null, CalScope.PERSO, "A", "B")),
        )
        // Pinned to 4, this weekly task lands on Thursday 30 January. In the third test, pinned
        // values 1, 3 and 5 likewise map to Monday, Wednesday and Friday.
        val tache = HouseholdTask("tk", "h", "Poubelles", 10, CadenceUnit.WEEK, 1, WindowKind.DAY, 4, "me", LocalDate(2025, 1, 1), true)
        val jours = agenda(today, 1, sources, listOf(event("rdv", d(2, 3), "09:00:00", "h")),
            PaySettings(PayFrequency.BIWEEKLY, d(1, 17)), listOf(tache), emptyList(), 1)

        // The 27th and 28th have no lines and are absent. 3 February, seven days after today, is
        // the last day in the window.
        assertEquals(listOf(d(1, 29), d(1, 30), d(1, 31), d(2, 1), d(2, 2), d(2, 3)), jours.map { it.date })
        val byId = jours.flatMap { it.lignes }.associateBy { it.id }
        // Pay falls on 31 January, two weeks after the biweekly anchor of the 17th. The monthly
        // transfer anchored on 29 November lands on 29 January. The day-1 installment and day-2
        // bill fall in February, and done deadline b has no line.
        assertEquals(setOf("transfer:t:2025-01-29", "dl:a", "pr:p", "tk:tk:2025-01-30", "due-commun:k31:2025-01-31",
            "pay:2025-01-31", "versement-perso:c1:2025-02-01", "due-commun:k2:2025-02-02", "ev:rdv:2025-02-03"), byId.keys)
        assertEquals(900.0, byId.getValue("due-commun:k31:2025-01-31").montant)
        assertEquals(CalScope.COMMUN, byId.getValue("due-commun:k31:2025-01-31").scope)
        assertEquals(SourceAgenda.BILL, byId.getValue("due-commun:k31:2025-01-31").source)
        assertEquals(100.0, byId.getValue("transfer:t:2025-01-29").montant)
        assertEquals(SourceAgenda.INSTALLMENT, byId.getValue("versement-perso:c1:2025-02-01").source)
        // A deadline's title joins its label and project with " · ".
        assertEquals("Devis · Vélo", byId.getValue("dl:a").titre)
        // This task has "me" where the third test's tasks have null. It comes out PERSO, while
        // those come out COMMUN.
        assertEquals(CalScope.PERSO, byId.getValue("tk:tk:2025-01-30").scope)
        // Seconds are cut from "09:00:00". An event with a household id comes out COMMUN.
        assertEquals("09:00", byId.getValue("ev:rdv:2025-02-03").heure)
        assertEquals(CalScope.COMMUN, byId.getValue("ev:rdv:2025-02-03").scope)
    }

    @Test
    fun daysAreBoundedAndTimedLinesComeFirst() {
        // Times come as "HH:mm" or "HH:mm:ss". The events on 26 January and 4 February fall just
        // outside the window.
        val events = listOf(event("sans", today, null), event("soir", today, "18:30"), event("matin", today, "08:15:00"),
            event("avant", d(1, 26), "10:00"), event("fin", d(2, 3), null), event("après", d(2, 4), null))
        val jours = agenda(today, 1, none, events, null, emptyList(), emptyList(), 1)
        assertEquals(listOf(today, d(2, 3)), jours.map { it.date })
        // Timed lines sort by time, 08:15 before 18:30, and the untimed line comes last.
        assertEquals(listOf("matin", "soir", "sans"), jours[0].lignes.map { it.titre })
        // A second argument of 0 yields no days at all.
        assertTrue(agenda(today, 0, none, events, null, emptyList(), emptyList(), 1).isEmpty())
    }

    @Test
    fun doneOrClosingTaskOccurrencesAreNotReminders() {
        fun t(pinned: Int) = HouseholdTask("t$pinned", "h", "T", 10, CadenceUnit.WEEK, 1, WindowKind.DAY, pinned, null, LocalDate(2025, 1, 1), true)
        // A completion for t3 dated 29 January leaves t3 with no line.
        val done = listOf(Completion("t3", d(1, 29), "me", "", 10))
        val jours = agenda(today, 1, none, emptyList(), null, listOf(t(1), t(3), t(5)), done, 1)
        // t1's occurrence appears on 3 February, not on today's Monday, and t5's appears on Friday
        // 31 January.
        assertEquals(listOf("tk:t1:2025-02-03", "tk:t5:2025-01-31"), jours.flatMap { it.lignes }.map { it.id }.sorted())
        // The first day is 31 January, holding only t5's line.
        assertEquals(CalScope.COMMUN, jours.first().lignes.single().scope)
    }

    @Test
    fun digestCountsTodayAndTomorrowForTheChosenSources() {
        fun l(id: String, src: SourceAgenda) = LigneAgenda(id, id, IconeAgenda.MONEY, src)
        val jours = listOf(
            JourAgenda(today, listOf(l("Loyer", SourceAgenda.BILL), l("Paie", SourceAgenda.PAY))),
            JourAgenda(d(1, 28), listOf(l("Internet", SourceAgenda.BILL))),
            JourAgenda(d(1, 31), listOf(l("Télé", SourceAgenda.BILL))),
        )
        // Only BILL lines count, so Paie is ignored. With 4, notes are dated 27 to 30 January,
        // each covering its own day ("Aujourd'hui") and the next ("Demain"). The 29th has nothing
        // on either day, so it gets no note.
        val notes = agendaDigest(jours, setOf(SourceAgenda.BILL), today, 4)
        assertEquals(listOf(today, d(1, 28), d(1, 30)), notes.map { it.date })
        // The title counts the bills of both days: 2 gives "2 échéances", 1 gives the singular.
        assertEquals("2 échéances", notes[0].title)
        assertEquals("Aujourd'hui : Loyer — Demain : Internet", notes[0].body)
        assertEquals("1 échéance" to "Aujourd'hui : Internet", notes[1].title to notes[1].body)
        assertEquals("Demain : Télé", notes[2].body)
    }

    @Test
    fun monthSourcesClampDaysAndRecurGoals() {
        val goal = CategoryGoal("c", GoalType.TARGET_BY_DATE.name, 100.0, null, LocalDate(2024, 3, 31), 3)
        // Month 7 is August, and the goal's date moves from 31 March to 30 September 2024, clamped
        // to the month's end. For December 2023 (11), the first target of 31 March 2024 still
        // applies.
        assertEquals(LocalDate(2024, 9, 30), effectiveTargetDate(goal, 2024, 7))
        assertEquals(LocalDate(2024, 3, 31), effectiveTargetDate(goal, 2023, 11))
        val ev = eventsForMonth(CalSources(listOf(CalGoalSource(goal, "Vacances")), emptyList(),
            listOf(CalCommonCat("k", "Loyer", 31, 1.0)), emptyList(), emptyList(), emptyList()), 2025, 1, TOUS)
        // Month 1 is February: Loyer's day 31 clamps to the 28th, and the goal gives no date in
        // that month.
        assertEquals(listOf(LocalDate(2025, 2, 28)), ev.map { it.date })
        // Biweekly from 31 January gives 14 and 28 February. Semi-monthly from the 20th gives the
        // 20th and the month's last day.
        assertEquals(listOf(d(2, 14), d(2, 28)), payDatesInMonth(PaySettings(PayFrequency.BIWEEKLY, d(1, 31)), 2025, 1))
        assertEquals(listOf(d(2, 20), d(2, 28)), payDatesInMonth(PaySettings(PayFrequency.SEMI_MONTHLY, d(1, 20)), 2025, 1))
        val weekly = UserEvent("w", null, "Sport", LocalDate(2025, 1, 3), null, RecurrenceType.WEEKLY, null, null)
        // Weekly from Friday 3 January gives the Fridays of February: 7, 14, 21 and 28.
        assertEquals(listOf(7, 14, 21, 28), eventOccurrencesInMonth(weekly, 2025, 1).map { it.dayOfMonth })
        val custom = weekly.copy(recurrence = RecurrenceType.CUSTOM, recurInterval = 2, recurUnit = RecurUnit.MONTH, eventDate = LocalDate(2024, 12, 31))
        // Every 2 months from 31 December 2024 lands in February, clamped to the 28th. January (0)
        // has no occurrence.
        assertEquals(listOf(LocalDate(2025, 2, 28)), eventOccurrencesInMonth(custom, 2025, 1))
        assertTrue(eventOccurrencesInMonth(custom, 2025, 0).isEmpty())
    }

    private val TOUS = CalFilters(perso = true, commun = true)
}
