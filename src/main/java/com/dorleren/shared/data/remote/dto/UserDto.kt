/*
 * Decodes a user record and turns it into the domain User, reading display_name and pay_frequency
 * keys.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.PayFrequency
import com.dorleren.shared.domain.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    val email: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("pay_frequency") val payFrequency: String = "MONTHLY",
) {
    /**
     * Unknown or differently cased pay_frequency text, such as "monthly", makes valueOf throw, so
     * it falls back to MONTHLY.
     */
    fun toDomain() = User(
        id = id,
        email = email,
        displayName = displayName,
        payFrequency = runCatching { PayFrequency.valueOf(payFrequency) }.getOrDefault(PayFrequency.MONTHLY),
    )
}
