/*
 * Raw project data that CalSources lists under projects, with a target date and a PERSO or COMMUN
 * scope.
 */
package com.dorleren.shared.domain.agenda

import kotlinx.datetime.LocalDate

data class CalProjectSource(val id: String, val name: String, val amount: Double, val targetDate: LocalDate, val scope: CalScope)
