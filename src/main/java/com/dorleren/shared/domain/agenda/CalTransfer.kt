package com.dorleren.shared.domain.agenda

import kotlinx.datetime.LocalDate

/** Transfert : from → to. */
data class CalTransfer(
    val id: String, val date: LocalDate, val scope: CalScope,
    val label: String, val amount: Double, val from: String, val to: String,
)
