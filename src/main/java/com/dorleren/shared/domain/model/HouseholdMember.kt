package com.dorleren.shared.domain.model

/** Links a user to a household. */
data class HouseholdMember(
    val householdId: String,
    val userId: String,
    val displayName: String
)
