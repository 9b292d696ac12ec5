/*
 * Turns a serialized recurring-rule record into the domain RecurringRule, filling defaults and
 * converting string fields into typed values.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.recurring.Frequency
import com.dorleren.shared.domain.recurring.RecurringRule
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the payload, but id, kind, frequency and anchor_date
 * must be present.
 */
@Serializable
internal data class RecurringRuleDto(
    val id: String,
    val kind: String,
    val scope: String = "personal",
    val label: String? = null,
    val amount: Double? = null,
    @SerialName("is_variable") val isVariable: Boolean = false,
    val frequency: String,
    @SerialName("interval_months") val intervalMonths: Int? = null,
    @SerialName("anchor_date") val anchorDate: String,
    val active: Boolean = true,
) {
    /**
     * Only scope "common" sets scopeCommon; a null or blank label falls back to fallbackLabel.
     * Errors from Frequency.valueOf or LocalDate.parse are not caught here.
     */
    fun toDomain(fallbackLabel: String): RecurringRule = RecurringRule(
        id = id,
        kind = kind,
        scopeCommon = scope == "common",
        label = label?.takeIf { it.isNotBlank() } ?: fallbackLabel,
        amount = amount,
        isVariable = isVariable,
        frequency = Frequency.valueOf(frequency),
        intervalMonths = intervalMonths,
        anchorDate = LocalDate.parse(anchorDate.take(10)), // keep only the YYYY-MM-DD part
        active = active,
    )
}
