/*
 * Holds a card payment read from or written to JSON with snake_case keys, and maps it to the
 * domain CardPayment, turning the paid_at timestamp string into epoch milliseconds.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.CardPayment
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CardPaymentDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("source_account_id") val sourceAccountId: String,
    @SerialName("card_account_id") val cardAccountId: String,
    val amount: Double,
    @SerialName("paid_at") val paidAt: String, // ISO Instant
) {
    /**
     * Instant.parse throws on a malformed paidAt; for example, 1970-01-01T00:00:01Z becomes 1000.
     */
    fun toDomain() = CardPayment(
        id = id,
        userId = userId,
        sourceAccountId = sourceAccountId,
        cardAccountId = cardAccountId,
        amount = amount,
        paidAt = Instant.parse(paidAt).toEpochMilliseconds(),
    )
}
