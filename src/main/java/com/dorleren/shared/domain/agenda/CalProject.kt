/*
 * Holds one project as a dated entry tagged PERSO or COMMUN, with title and amount.
 */
package com.dorleren.shared.domain.agenda

import kotlinx.datetime.LocalDate

data class CalProject(val id: String, val date: LocalDate, val scope: CalScope, val title: String, val amount: Double)
