package com.dorleren.android

import com.dorleren.shared.domain.trackers.Tracker

/** Ce que l'éditeur de suivi ouvre : un nouveau suivi ou un suivi existant. */
sealed interface TrackerTarget {
    data object New : TrackerTarget
    data class Existing(val tracker: Tracker) : TrackerTarget
}

object TrackerMath {
    /** Une unité de mesure : 1 à 5 lettres (km, g, min…). */
    fun isValidUnit(unit: String): Boolean = unit.length in 1..5 && unit.all { it.isLetter() }
}
