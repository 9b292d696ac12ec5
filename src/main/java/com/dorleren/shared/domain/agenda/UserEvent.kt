/*
 * Models a user event and expands it into the dates it falls on in a given month.
 * eventOccurrencesInMonth turns the recurrence type into an interval and a unit, then either steps
 * in days or compares month or year counts. No occurrence ever precedes the event date.
 */
package com.dorleren.shared.domain.agenda

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

/** Événement utilisateur. [householdId] null → perso, non-null → commun (ménage). */
data class UserEvent(
    val id: String,
    val householdId: String?,
    val title: String,
    val eventDate: LocalDate,
    val eventTime: String?,
    val recurrence: RecurrenceType,
    val recurInterval: Int?,
    val recurUnit: RecurUnit?,
)

fun eventScope(ev: UserEvent): CalScope = if (ev.householdId != null) CalScope.COMMUN else CalScope.PERSO

/**
 * Keeps the first five characters, so "09:30:00" becomes "09:30". Null and shorter strings are
 * returned unchanged.
 */
fun formatTime(t: String?): String? = if (t != null && t.length >= 5) t.substring(0, 5) else t

private fun daysInMonth(year: Int, month1: Int): Int = when (month1) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
    else -> 30
}

fun eventOccurrencesInMonth(ev: UserEvent, y: Int, m0: Int): List<LocalDate> {
    val m1 = m0 + 1
    val dim = daysInMonth(y, m1)
    // Builds a date in the target month, clamped to its last day
    fun clampDay(day: Int) = LocalDate(y, m1, minOf(day, dim))
    val ed = ev.eventDate
    if (ev.recurrence == RecurrenceType.NONE) {
        return if (ed.year == y && ed.monthNumber == m1) listOf(ed) else emptyList()
    }
    val interval: Int; val unit: RecurUnit
    when (ev.recurrence) {
        RecurrenceType.WEEKLY -> { interval = 1; unit = RecurUnit.WEEK }
        RecurrenceType.MONTHLY -> { interval = 1; unit = RecurUnit.MONTH }
        RecurrenceType.YEARLY -> { interval = 1; unit = RecurUnit.YEAR }
        else -> { unit = ev.recurUnit ?: RecurUnit.MONTH; interval = maxOf(1, ev.recurInterval ?: 1) }
    }
    when (unit) {
        RecurUnit.DAY, RecurUnit.WEEK -> {
            val stepDays = interval * (if (unit == RecurUnit.WEEK) 7 else 1)
            val first = LocalDate(y, m1, 1); val last = LocalDate(y, m1, dim)
            // k is floored at 0, so stepping never starts before the event date.
            val diff = ed.daysUntil(first); val k = maxOf(0, Math.ceil(diff.toDouble() / stepDays).toInt())
            var cur = ed.plus(k * stepDays, DateTimeUnit.DAY); val out = mutableListOf<LocalDate>()
            while (cur <= last) { if (cur >= ed) out.add(cur); cur = cur.plus(stepDays, DateTimeUnit.DAY) }
            return out
        }
        RecurUnit.MONTH -> {
            // Months are counted absolutely so that differences cross year boundaries. For
            // example, an event in November 2023 every 3 months gives 24286, and February 2024
            // gives 24289, so the difference of 3 matches. A day of 31 shows as the 30th in April.
            val count = y * 12 + m0; val startCount = ed.year * 12 + (ed.monthNumber - 1)
            if (count < startCount) return emptyList()
            return if ((count - startCount) % interval == 0) listOf(clampDay(ed.dayOfMonth)) else emptyList()
        }
        RecurUnit.YEAR -> {
            // Only the event's own month can match. A February 29 event lands on the 28th in other
            // years.
            if (m0 != ed.monthNumber - 1 || y < ed.year) return emptyList()
            return if ((y - ed.year) % interval == 0) listOf(clampDay(ed.dayOfMonth)) else emptyList()
        }
    }
}
