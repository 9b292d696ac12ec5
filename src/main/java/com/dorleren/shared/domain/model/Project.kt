package com.dorleren.shared.domain.model

/** Labeled goal with a target amount and an optional target date. */
data class Project(
    val id: String,
    val householdId: String,
    val categoryId: String,
    val name: String,
    val targetAmount: Double,
    val targetDate: Long?
)
