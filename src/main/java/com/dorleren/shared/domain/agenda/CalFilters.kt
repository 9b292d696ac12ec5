package com.dorleren.shared.domain.agenda

/** Filtres d'affichage. */
data class CalFilters(val perso: Boolean, val commun: Boolean)
