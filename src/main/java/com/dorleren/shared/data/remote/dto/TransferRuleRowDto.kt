/*
 * Holds one transfer rule row decoded by kotlinx.serialization, with SerialName mapping snake_case
 * keys onto camelCase properties.
 */
package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Id, frequency and anchorDate must be present; a missing scope decodes as personal, and other
 * missing fields as null.
 */
@Serializable
data class TransferRuleRowDto(
    val id: String,
    val label: String? = null,
    val amount: Double? = null,
    val frequency: String,
    @SerialName("interval_months") val intervalMonths: Int? = null,
    @SerialName("anchor_date") val anchorDate: String,
    @SerialName("account_id") val accountId: String? = null,
    @SerialName("counterpart_account_id") val counterpartAccountId: String? = null,
    val scope: String = "personal",
)
