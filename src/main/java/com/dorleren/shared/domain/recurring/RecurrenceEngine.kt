package com.dorleren.shared.domain.recurring

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.number
import kotlinx.datetime.plus

/**
 * Deterministic rule → concrete-occurrence check: whether [rule] falls due on [day].
 * Inactive rules and days before the rule's anchor are never due.
 */
fun isDueOn(rule: RecurringRule, day: LocalDate): Boolean {
    if (!rule.active) return false
    // Needed before the modulo checks: daysUntil is negative before the anchor, and -7 % 7 is
    // still 0.
    if (day < rule.anchorDate) return false
    return when (rule.frequency) {
        Frequency.WEEKLY -> rule.anchorDate.daysUntil(day).let { it >= 0 && it % 7 == 0 }
        Frequency.BIWEEKLY -> rule.anchorDate.daysUntil(day).let { it >= 0 && it % 14 == 0 }
        Frequency.MONTHLY -> monthlyDue(day, rule.anchorDate, stepMonths = 1)
        // A step of 0 would make mi % stepMonths throw, so null and values below 1 count as 1.
        Frequency.EVERY_N_MONTHS -> monthlyDue(day, rule.anchorDate, stepMonths = (rule.intervalMonths ?: 1).coerceAtLeast(1))
        Frequency.SEMI_MONTHLY -> {
            // Due on the anchor's day and on day+15, each clamped to month end; anchor day 20
            // gives the 20th and the last day.
            val mi = (day.year - rule.anchorDate.year) * 12 + (day.month.number - rule.anchorDate.month.number); mi >= 0 && (
                matchesMonthDay(day, rule.anchorDate.dayOfMonth) ||
                    matchesMonthDay(day, rule.anchorDate.dayOfMonth + 15))
        }
    }
}

/** Rules due on [day], minus those whose [occurrenceKey] for that day is in [resolvedKeys]. */
fun paymentsDueOn(rules: List<RecurringRule>, resolvedKeys: Set<String>, day: LocalDate): List<RecurringRule> =
    rules.filter { isDueOn(it, day) && occurrenceKey(it.id, day) !in resolvedKeys }

/**
 * Shape is "<id>:YYYY-MM-DD", using LocalDate's ISO text.
 */
fun occurrenceKey(recurringId: String, day: LocalDate) = "$recurringId:$day"

// ---- helpers ----

private fun monthlyDue(day: LocalDate, anchor: LocalDate, stepMonths: Int): Boolean {
    // Whole months from the anchor's month, ignoring day-of-month; anchor in November and day in
    // February give 3.
    val mi = (day.year - anchor.year) * 12 + (day.month.number - anchor.month.number)
    return mi >= 0 && mi % stepMonths == 0 && matchesMonthDay(day, anchor.dayOfMonth)
}

private fun matchesMonthDay(day: LocalDate, dom: Int): Boolean {
    val last = lastDayOfMonth(day.year, day.month.number)
    return day.dayOfMonth == minOf(dom, last) // clamp: e.g. day 31 → Feb 28/29
}

private fun lastDayOfMonth(year: Int, month: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    2 -> if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) 29 else 28
    else -> 30
}

/**
 * Every date [freq] falls on, from [anchor] through [until] (inclusive).
 *
 * Returns an empty list when [anchor] itself is already after [until] (nothing to expand yet).
 * Sorted ascending; for [Frequency.WEEKLY]/[Frequency.BIWEEKLY] the dates step from [anchor] by
 * 7/14 days respectively. Monthly-type rules clamp the anchor's day-of-month to the month's length
 * ("the 31st" lands on the 30th in June) and use [intervalMonths] (defaulting 1, clamped to ≥1)
 * for [Frequency.EVERY_N_MONTHS] only; [Frequency.SEMI_MONTHLY] always expands both its
 * anchor-day and anchor-day+15 dates for every in-range month, independent of [intervalMonths].
 */
fun dueDatesUpTo(
    anchor: LocalDate,
    freq: Frequency,
    until: LocalDate,
    intervalMonths: Int = 1,
): List<LocalDate> {
    if (anchor > until) return emptyList()
    val out = mutableListOf<LocalDate>()
    when (freq) {
        Frequency.WEEKLY, Frequency.BIWEEKLY -> {
            val step = if (freq == Frequency.WEEKLY) 7 else 14
            var d = anchor
            while (d <= until) {
                out += d
                d = d.plus(step, DateTimeUnit.DAY)
            }
        }
        Frequency.MONTHLY, Frequency.EVERY_N_MONTHS, Frequency.SEMI_MONTHLY -> {
            // Floored at 1 because a step of 0 would leave month unchanged and loop forever.
            val step = if (freq == Frequency.EVERY_N_MONTHS) intervalMonths.coerceAtLeast(1) else 1
            val dom = anchor.dayOfMonth
            var year = anchor.year
            var month = anchor.month.number
            while (true) {
                val last = lastDayOfMonth(year, month)
                // Clamped so LocalDate never receives a day past month end, which would throw.
                val primary = LocalDate(year, month, minOf(dom, last))
                // Secondary is never before primary, so once primary passes until, this month and
                // all later ones are out.
                if (primary > until) break
                if (primary >= anchor) out += primary
                if (freq == Frequency.SEMI_MONTHLY) {
                    val secondary = LocalDate(year, month, minOf(dom + 15, last))
                    // When clamping collapses dom and dom+15 onto the same end-of-month day
                    // (e.g. anchor dom 30 or 31 in a 30-day month), only one date is real —
                    // skipping secondary == primary here avoids duplicating that day.
                    if (secondary != primary && secondary >= anchor && secondary <= until) out += secondary
                }
                month += step
                // Loops because step may exceed 12; month 11 plus step 3 gives month 2 of the next
                // year.
                while (month > 12) {
                    month -= 12
                    year += 1
                }
            }
        }
    }
    return out.sorted()
}
