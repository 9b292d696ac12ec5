/*
 * Checks the tracker scheduling functions on Tuesday 7 January 2025, using trackers from one
 * helper that defaults to an active check tracker anchored on Monday the 6th. dueToday turns slot,
 * count and interval trackers into due items, partitionDue splits those items, reminderTimesForDay
 * groups reminder hours, and entryWhenLabel formats entry times. Several tests reuse a pill
 * tracker whose slots are listed out of clock order, to show that results come sorted by time.
 */
package com.dorleren.shared.domain.trackers

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Le 7 janvier 2025 est un mardi. */
class TrackerEngineTest {
    private val today = LocalDate(2025, 1, 7)
    private fun at(h: Int, m: Int = 0, day: LocalDate = today) = LocalDateTime(day, LocalTime(h, m))

    private fun tracker(
        id: String, mode: SchedMode?, kind: TrackerKind = TrackerKind.CHECK, days: SchedDays? = null,
        slots: List<Slot> = emptyList(), target: Int? = null, hours: Int? = null, active: Boolean = true,
        anchor: LocalDate = LocalDate(2025, 1, 6),
    ) = Tracker(id, "u", id, kind, active, 0, null, anchor, days, mode, slots, target, hours, null, null, null)

    private fun entry(trackerId: String, at: LocalDateTime, slot: LocalDateTime? = null) =
        TrackerEntry("e", trackerId, at, slot, null, null, null)

    /**
     * The slots are listed evening, morning, noon, so that sorting by time shows in the results.
     */
    private val pills = tracker("Pilule", SchedMode.SLOTS, slots = listOf(
        Slot("soir", LocalTime(20, 0)), Slot("matin", LocalTime(8, 0)), Slot("midi", LocalTime(12, 0))))

    @Test
    fun dueTodayBuildsOneItemPerSlotCountOrInterval() {
        val water = tracker("Eau", SchedMode.COUNT, target = 3)
        val walk = tracker("Marche", SchedMode.INTERVAL, hours = 3)
        val entries = listOf(
            entry("Pilule", at(8, 5), slot = at(8)),
            entry("Pilule", at(12, 0, LocalDate(2025, 1, 6)), slot = at(12, 0, LocalDate(2025, 1, 6))),
            entry("Eau", at(9)), entry("Eau", at(11)), entry("Eau", at(22, 0, LocalDate(2025, 1, 6))),
            entry("Marche", at(7)), entry("Marche", at(9, 40)),
        )
        val items = dueToday(listOf(pills, water, walk), entries, today, at(10))

        assertEquals(listOf("matin", "midi", "soir"), items.take(3).map { it.slotLabel })
        assertEquals(listOf(true, false, false), items.take(3).map { it.done })
        assertEquals(listOf("Pilule", "Eau", "Marche"), items.map { it.name }.distinct())
        val count = items[3]
        assertEquals(2 to 3, count.count to count.target)
        // A 3-hour interval after the last walk at 9:40 gives 12:40.
        assertEquals(LocalTime(12, 40), items[4].nextDue)
        // At 13:00 the 12:40 time has already passed, and the item is expected to carry no next
        // time.
        assertNull(dueToday(listOf(walk), entries, today, at(13)).single().nextDue)
        // 20 hours after 9:00 lands at 5:00 tomorrow, outside today, so there is no next time.
        assertNull(nextIntervalDue(tracker("x", SchedMode.INTERVAL, hours = 20), listOf(entry("x", at(9))), today, at(10)))
    }

    @Test
    fun onlyActiveScheduledCheckTrackersOnTheirDaysAreDue() {
        val skipped = listOf(
            tracker("event", SchedMode.COUNT, kind = TrackerKind.EVENT),
            tracker("off", SchedMode.COUNT, active = false),
            tracker("none", null),
            tracker("lun-mer-ven", SchedMode.COUNT, days = SchedDays.Weekdays(setOf(1, 3, 5))),
            tracker("tous-les-3", SchedMode.COUNT, days = SchedDays.EveryN(3)),
        )
        assertEquals(emptyList<DueItem>(), dueToday(skipped, emptyList(), today, at(10)))
        val kept = listOf(
            tracker("mardi", SchedMode.COUNT, days = SchedDays.Weekdays(setOf(2))),
            tracker("tous-les-3", SchedMode.COUNT, days = SchedDays.EveryN(3), anchor = LocalDate(2025, 1, 4)),
            tracker("quotidien", SchedMode.COUNT, days = SchedDays.Daily),
        )
        assertEquals(listOf("mardi", "tous-les-3", "quotidien"), dueToday(kept, emptyList(), today, at(10)).map { it.trackerId })
        assertEquals(false, appliesOn(kept[1], LocalDate(2025, 1, 3)))
    }

    @Test
    fun partitionKeepsTheEarliestOpenSlotAndEveryDoneOne() {
        val items = dueToday(listOf(pills, tracker("Eau", SchedMode.COUNT, target = 2)),
            listOf(entry("Pilule", at(8), slot = at(8))), today, at(10))
        val parts = partitionDue(items)
        // Of the open midi and soir slots, only the earlier midi stays active, next to the count
        // item whose slot label is null.
        assertEquals(listOf("midi", null), parts.active.map { it.slotLabel })
        assertEquals(listOf("matin"), parts.fait.map { it.slotLabel })
    }

    @Test
    fun remindersGroupTrackersByTimeInOrder() {
        val walk = tracker("Marche", SchedMode.INTERVAL, hours = 6)
        val quiet = tracker("Rien", SchedMode.INTERVAL, hours = 0)
        val plain = tracker("Vitamine", SchedMode.SLOTS, slots = listOf(Slot("", LocalTime(8, 0))))
        val times = reminderTimesForDay(listOf(pills, walk, quiet, plain), today)
        // The pill slots give 8, 12 and 20. The 6-hour walk adds 14 and shares 8 and 20, while
        // hours = 0 adds no time.
        assertEquals(listOf(8, 12, 14, 20), times.map { it.first.hour })
        // A slot label shows in parentheses, and an empty label leaves just the tracker name.
        assertEquals(listOf("Pilule (matin)", "Marche", "Vitamine"), times[0].second)
        assertEquals(listOf("Pilule (soir)", "Marche"), times[3].second)
    }

    @Test
    fun entryLabelsSayTodayYesterdayOrTheDate() {
        assertEquals("Aujourd'hui 09:05", entryWhenLabel(at(9, 5), today))
        assertEquals("Hier 23:00", entryWhenLabel(at(23, 0, LocalDate(2025, 1, 6)), today))
        // Dates older than yesterday use the short French day-and-month form.
        assertEquals("3 janv. 07:30", entryWhenLabel(at(7, 30, LocalDate(2025, 1, 3)), today))
    }
}
