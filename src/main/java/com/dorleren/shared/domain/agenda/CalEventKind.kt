/*
 * Kinds of computed calendar events; the agenda maps each kind to its own source.
 */
package com.dorleren.shared.domain.agenda

/**
 * A new constant needs its own branch in the agenda's exhaustive when.
 */
enum class CalEventKind { GOAL_PERSO, VERSEMENT_PERSO, DUE_COMMUN }
