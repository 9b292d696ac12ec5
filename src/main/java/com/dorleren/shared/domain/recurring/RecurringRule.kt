package com.dorleren.shared.domain.recurring

import kotlinx.datetime.LocalDate

/**
 * intervalMonths is read only for EVERY_N_MONTHS; null or below 1 counts as 1.
 */
data class RecurringRule(
    val id: String,
    val kind: String,
    val scopeCommon: Boolean,
    val label: String,
    val amount: Double?,
    val isVariable: Boolean,
    val frequency: Frequency,
    val intervalMonths: Int?,  // for EVERY_N_MONTHS
    val anchorDate: LocalDate, // first due date; all occurrences are computed from it
    val active: Boolean,
)
