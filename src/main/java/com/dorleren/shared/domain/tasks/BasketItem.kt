package com.dorleren.shared.domain.tasks

/** A task occurrence with its done-state, urgency and missed count. */
public data class BasketItem(
    val task: HouseholdTask,
    val occurrence: Occurrence,
    val done: Completion?,
    val urgency: Double,
    val missed: Int,
)
