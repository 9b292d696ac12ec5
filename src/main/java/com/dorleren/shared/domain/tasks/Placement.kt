package com.dorleren.shared.domain.tasks

import kotlinx.datetime.LocalDate

/** Où placer une tâche dans sa fenêtre. */
data class Placement(
    val taskId: String,
    /** Date de départ de la fenêtre. */
    val windowStart: LocalDate,
    /** Semaine choisie pour recevoir la tâche. */
    val placedWeek: LocalDate,
)
