package com.dorleren.shared.domain.usecase.allocation

import com.dorleren.shared.domain.usecase.goal.GoalInfo

/**
 * Category figures; carriedIn defaults to zero and groupId to null when omitted.
 */
data class CategoryEnvelope(
    val id: String,
    val name: String,
    val monthAmount: Double,
    val spent: Double,
    val available: Double,
    val groupId: String? = null,
    val carriedIn: Double = 0.0,
    /** Goal for this category, or null when none is set. */
    val goal: GoalInfo? = null,
)
