package com.dorleren.shared.domain.agenda

import kotlinx.datetime.LocalDate

/** Événement utilisateur. [householdId] null → perso, non-null → commun (ménage). */
data class UserEvent(
    val id: String,
    val householdId: String?,
    val title: String,
    val eventDate: LocalDate,
    val eventTime: String?,
    val recurrence: RecurrenceType,
    val recurInterval: Int?,
    val recurUnit: RecurUnit?,
)
