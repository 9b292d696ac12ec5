package com.dorleren.shared.domain.agenda

import kotlinx.datetime.LocalDate

/** Échéance de projet (un jalon [label] d'un [projectName]). `done` → masquée de l'agenda. */
data class CalDeadline(
    val id: String,
    val itemId: String,
    val date: LocalDate,
    val scope: CalScope,
    val label: String,
    val projectName: String,
    val done: Boolean,
)
