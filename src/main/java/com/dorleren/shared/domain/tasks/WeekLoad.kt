package com.dorleren.shared.domain.tasks

/** Charge d'une semaine : nombre total de tâches + tâches restantes. */
data class WeekLoad(val total: Int, val remaining: Int)
