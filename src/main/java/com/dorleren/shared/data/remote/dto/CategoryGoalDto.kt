/*
 * Decodes a goal record with snake_case JSON keys and turns it into the domain CategoryGoal,
 * converting the type name to a GoalType and an optional ISO-8601 instant to epoch milliseconds.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.CategoryGoal
import com.dorleren.shared.domain.model.GoalType
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CategoryGoalDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("personal_category_id") val personalCategoryId: String,
    val type: String,
    @SerialName("target_amount") val targetAmount: Double,
    @SerialName("due_day") val dueDay: Int? = null,
    @SerialName("target_date") val targetDate: String? = null,
    @SerialName("created_at") val createdAt: String,
) {
    fun toDomain(): CategoryGoal {
        // A null targetDate stays null, and a malformed string makes Instant.parse throw.
        val targetDateMillis = targetDate?.let {
            Instant.parse(it).toEpochMilliseconds()
        }
        // GoalType.valueOf needs an exact, case-sensitive constant name and throws
        // IllegalArgumentException for anything else.
        return CategoryGoal(
            id = id,
            userId = userId,
            personalCategoryId = personalCategoryId,
            type = GoalType.valueOf(type),
            targetAmount = targetAmount,
            dueDay = dueDay,
            targetDate = targetDateMillis,
        )
    }
}
