/*
 * Computes the pay dates that fall in one calendar month from a pay frequency and a reference pay
 * date. payDatesInMonth picks a rule per frequency and clamps days to the month's length. It
 * returns no dates when either setting is null.
 */
package com.dorleren.shared.domain.agenda

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

data class PaySettings(val payFrequency: PayFrequency?, val nextPayDate: LocalDate?)

private fun daysInMonth(year: Int, month1: Int): Int = when (month1) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
    else -> 30
}

/**
 * m0 is zero-based, so m0 = 1 is February.
 */
fun payDatesInMonth(s: PaySettings, year: Int, m0: Int): List<LocalDate> {
    val freq = s.payFrequency ?: return emptyList()
    val next = s.nextPayDate ?: return emptyList()
    val m1 = m0 + 1
    val dim = daysInMonth(year, m1)
    // Builds a date in the target month, clamped to its last day
    fun mk(day: Int) = LocalDate(year, m1, minOf(day, dim))
    when (freq) {
        PayFrequency.MONTHLY -> return listOf(mk(next.dayOfMonth))
        PayFrequency.SEMI_MONTHLY -> {
            // The second date comes 15 days after the first, clamped. For example, a pay day on
            // the 20th in a 28-day February gives the 20th and 28th. A pay day on the 31st in a
            // 30-day month clamps both days to the 30th, so only one date is returned.
            val firstDay = minOf(next.dayOfMonth, dim); val secondDay = minOf(next.dayOfMonth + 15, dim)
            return if (firstDay == secondDay) listOf(mk(firstDay)) else listOf(mk(firstDay), mk(secondDay))
        }
        PayFrequency.WEEKLY, PayFrequency.BIWEEKLY -> {
            val step = if (freq == PayFrequency.WEEKLY) 7 else 14
            val first = LocalDate(year, m1, 1); val last = LocalDate(year, m1, dim)
            // diff is negative when next falls after the 1st, so k can step backward. For example,
            // with next on March 10 and a biweekly step, February gives diff -37, k = -2, and a
            // first date of February 10.
            val diff = next.daysUntil(first); val k = Math.ceil(diff.toDouble() / step).toInt()
            var cur = next.plus(k * step, DateTimeUnit.DAY); val out = mutableListOf<LocalDate>()
            while (cur <= last) { out.add(cur); cur = cur.plus(step, DateTimeUnit.DAY) }
            return out
        }
    }
}
