package com.dorleren.shared.domain.util

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

// Months are "YYYY-MM" keys, zero-padded so that they also order correctly as strings. "Today"
// and a transaction's month are read in the device's time zone.

private fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

private fun LocalDate.toMonthKey(): String = "$year-${monthNumber.toString().padStart(2, '0')}"

fun currentMonth(): String = today().toMonthKey()

fun currentDayOfMonth(): Int = today().dayOfMonth

/** Length of the current month: 28 to 31. */
fun currentDaysInMonth(): Int {
    val first = LocalDate(today().year, today().monthNumber, 1)
    return first.plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY).dayOfMonth
}

/** The month of an instant given in epoch milliseconds. */
fun monthKey(epochMillis: Long): String =
    Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(TimeZone.currentSystemDefault()).date.toMonthKey()

@JvmName("monthKeyOf")
fun Long.monthKey(): String = monthKey(this)

/** Shifts a "YYYY-MM" month by [n] months, either way: addMonths("2024-12", 1) is "2025-01". */
fun addMonths(month: String, n: Int): String {
    val (year, monthNumber) = month.split("-").map { it.toInt() }
    return LocalDate(year, monthNumber, 1).plus(n, DateTimeUnit.MONTH).toMonthKey()
}

@JvmName("addMonthsTo")
fun String.addMonths(n: Int): String = addMonths(this, n)
