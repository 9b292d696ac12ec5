package com.dorleren.shared.domain.agenda

import kotlinx.datetime.LocalDate

/** Objectif de catégorie personnelle. */
data class CategoryGoal(
    val personalCategoryId: String,
    /** Nom du [GoalType] : `TARGET_BY_DATE` / `MONTHLY`. */
    val type: String,
    val targetAmount: Double,
    val dueDay: Int?,
    val targetDate: LocalDate?,
    val recurrenceMonths: Int?,
)
