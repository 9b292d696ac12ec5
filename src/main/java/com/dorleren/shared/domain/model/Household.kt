package com.dorleren.shared.domain.model

/** Shared entities. */
data class Household(
    val id: String,
    val name: String,
    val inviteCode: String,
    val createdBy: String,
    val members: List<HouseholdMember> = emptyList()
)
