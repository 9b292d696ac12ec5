package com.dorleren.shared.domain.agenda

import kotlinx.datetime.LocalDate

/**
 * Événement calculé à la volée pour un mois civil ([date], [kind] = nature).
 */
data class CalEvent(
    val id: String,
    val date: LocalDate,
    val kind: CalEventKind,
    val eventScope: CalScope,
    val goalType: GoalType,
    val title: String,
    val amount: Double,
)
