package com.dorleren.shared.domain.tasks

import kotlinx.datetime.LocalDate

/** A recurring household task. */
public data class HouseholdTask(
    val id: String,
    val householdId: String,
    val name: String,
    val durationMinutes: Int,
    val cadenceUnit: CadenceUnit,
    val cadenceEvery: Int,
    val windowKind: WindowKind,
    val pinnedWeekday: Int?,
    val ownerId: String?,
    val anchorDate: LocalDate,
    val isActive: Boolean,
)
