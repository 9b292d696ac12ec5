/*
 * Immutable named group within a household, carrying an integer sortOrder value.
 */
package com.dorleren.shared.domain.model

data class CategoryGroup(
    val id: String,
    val householdId: String,
    val name: String,
    val sortOrder: Int
)
