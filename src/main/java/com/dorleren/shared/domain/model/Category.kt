/*
 * Immutable category record for a household; groupId defaults to null when omitted.
 */
package com.dorleren.shared.domain.model

data class Category(
    val id: String,
    val householdId: String,
    val name: String,
    val type: CategoryType,
    val monthlyBudget: Double,
    val groupId: String? = null
)
