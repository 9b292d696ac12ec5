package com.dorleren.shared.domain.trackers

import kotlinx.datetime.LocalTime

/** Une ligne de la section « À faire » (une occurrence due). */
data class DueItem(
    val trackerId: String,
    val name: String,
    val mode: SchedMode,
    /** Libellé de l'objet loggé, null si aucun. */
    val slotLabel: String? = null,
    /** Heure de l'objet loggé, null si aucune. */
    val slotTime: LocalTime? = null,
    /** Occurrence déjà faite. */
    val done: Boolean = false,
    /** Progression. */
    val count: Int = 0,
    val target: Int = 0,
    /** Créneau suivant. */
    val nextDue: LocalTime? = null,
    val emoji: String? = null,
)
