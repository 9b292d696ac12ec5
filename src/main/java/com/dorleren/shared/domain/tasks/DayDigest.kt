package com.dorleren.shared.domain.tasks

import kotlinx.datetime.LocalDate

/** Task names for a day and its week, with a total in minutes. */
public data class DayDigest(
    val date: LocalDate,
    val todayNames: List<String>,
    val weekNames: List<String>,
    val totalMinutes: Int,
)
