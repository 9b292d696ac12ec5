package com.dorleren.shared.domain.model

/** A user's personal category. */
data class PersonalCategory(
    val id: String,
    val userId: String,
    val name: String,
    /** Optional display group; null when unassigned. */
    val groupId: String? = null
)
