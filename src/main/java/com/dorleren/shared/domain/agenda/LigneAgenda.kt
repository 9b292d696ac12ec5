package com.dorleren.shared.domain.agenda

/** Une ligne Agenda rendue. */
data class LigneAgenda(
    val id: String,
    val titre: String,
    val icone: IconeAgenda,
    val source: SourceAgenda,
    val scope: CalScope? = null,
    val heure: String? = null,
    val montant: Double? = null,
)
