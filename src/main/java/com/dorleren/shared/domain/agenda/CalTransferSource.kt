package com.dorleren.shared.domain.agenda

import com.dorleren.shared.domain.recurring.Frequency
import kotlinx.datetime.LocalDate

/**
 * Virement programmé inter-comptes. L'ancre + l'intervalle servent à projeter
 * les occurrences tombant dans le mois.
 */
data class CalTransferSource(
    val id: String,
    val label: String,
    val amount: Double,
    val anchorDate: LocalDate,
    val frequency: Frequency,
    val intervalMonths: Int?,
    val scope: CalScope,
    /** Compte débité. */
    val from: String,
    /** Compte crédité. */
    val to: String,
)
