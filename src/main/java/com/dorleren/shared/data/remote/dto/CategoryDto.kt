/*
 * Holds a category read from or written to JSON with snake_case keys, and maps it to the domain
 * Category, resolving the type string to a CategoryType.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.CategoryType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: String,
    @SerialName("household_id") val householdId: String,
    val name: String,
    val type: String,
    @SerialName("monthly_budget") val monthlyBudget: Double,
    @SerialName("group_id") val groupId: String? = null
) {
    /**
     * valueOf needs the exact, case-sensitive constant name and throws otherwise; an absent
     * group_id stays null.
     */
    fun toDomain(): Category = Category(
        id = id,
        householdId = householdId,
        name = name,
        type = CategoryType.valueOf(type),
        monthlyBudget = monthlyBudget,
        groupId = groupId
    )
}
