package com.dorleren.shared.domain.model

/** A named, ordered group of a user's personal categories. */
data class PersonalCategoryGroup(
    val id: String,
    val userId: String,
    val name: String,
    val sortOrder: Int
)
