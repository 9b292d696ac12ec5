package com.dorleren.shared.domain.agenda

/**
 * Catégorie commune avec son jour d'échéance mensuel (`dueDay`) et son budget
 * mensuel (`monthlyBudget`).
 */
data class CalCommonCat(
    val id: String,
    val name: String,
    val dueDay: Int,
    val monthlyBudget: Double,
)
