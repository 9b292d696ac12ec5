/*
 * Decodes pay frequency and next pay date as raw text, leaving null when a key is missing.
 */
package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UserPayRowDto(
    @SerialName("pay_frequency") val payFrequency: String? = null,
    @SerialName("next_pay_date") val nextPayDate: String? = null,
)
