/*
 * Turns a transaction record decoded from snake_case JSON into the domain Transaction model.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.ClearanceStatus
import com.dorleren.shared.domain.model.Transaction
import com.dorleren.shared.domain.model.TransactionType
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the payload take the defaults here: the category ids and description become
 * null, and clearance becomes "UNCLEARED".
 */
@Serializable
data class TransactionDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("account_id") val accountId: String,
    val type: String,
    val amount: Double,
    @SerialName("personal_category_id") val personalCategoryId: String? = null,
    @SerialName("common_category_id") val commonCategoryId: String? = null,
    val date: String,  // ISO-8601 timestamp
    val description: String? = null,
    @SerialName("created_at") val createdAt: String,
    val clearance: String = "UNCLEARED",
) {
    /**
     * An unmatched type string makes valueOf throw, and a malformed date makes Instant.parse
     * throw. An unknown clearance falls back to UNCLEARED instead. The date becomes epoch
     * milliseconds, so "1970-01-01T00:00:01Z" maps to 1000.
     */
    fun toDomain() = Transaction(
        id = id,
        userId = userId,
        accountId = accountId,
        type = TransactionType.valueOf(type),
        amount = amount,
        personalCategoryId = personalCategoryId,
        commonCategoryId = commonCategoryId,
        date = Instant.parse(date).toEpochMilliseconds(),
        description = description,
        clearance = try { ClearanceStatus.valueOf(clearance) } catch (e: Throwable) { ClearanceStatus.UNCLEARED },
    )
}
