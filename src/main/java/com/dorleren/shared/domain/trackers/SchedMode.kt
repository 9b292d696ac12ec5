package com.dorleren.shared.domain.trackers

/**
 * Mode d'ordonnancement d'un tracker :
 *  • [SLOTS]    — créneaux horaires nommés.
 *  • [COUNT]    — compteur à cible.
 *  • [INTERVAL] — déclenchements à intervalle.
 */
enum class SchedMode { SLOTS, COUNT, INTERVAL }
