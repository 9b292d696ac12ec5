package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.AccountReconciliation
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remote representation of an account reconciliation.
 */
@Serializable
data class AccountReconciliationDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("account_id") val accountId: String,
    @SerialName("previous_balance") val previousBalance: Double,
    @SerialName("real_balance") val realBalance: Double,
    val adjustment: Double,
    val contribution: Double = 0.0,
    @SerialName("reconciled_at") val reconciledAt: String,
) {
    /**
     * Arguments are positional, so contribution goes after the timestamp. reconciledAt must be an
     * ISO-8601 instant or Instant.parse throws; "1970-01-01T00:00:01Z" becomes 1000 ms.
     */
    fun toDomain() = AccountReconciliation(
        id,
        userId,
        accountId,
        previousBalance,
        realBalance,
        adjustment,
        Instant.parse(reconciledAt).toEpochMilliseconds(),
        contribution,
    )
}
