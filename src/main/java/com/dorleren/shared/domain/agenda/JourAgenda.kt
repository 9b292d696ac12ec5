package com.dorleren.shared.domain.agenda

import kotlinx.datetime.LocalDate

/** Un jour de l'Agenda et ses lignes. */
data class JourAgenda(
    val date: LocalDate,
    val lignes: List<LigneAgenda>,
)
