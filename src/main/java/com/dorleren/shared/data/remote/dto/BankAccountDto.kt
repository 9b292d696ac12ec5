/*
 * Decodes a bank account record whose JSON uses snake_case keys, and turns it into the domain
 * BankAccount.
 */
package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.BankAccount
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BankAccountDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    val balance: Double,
    val type: String = "CHEQUE",
    @SerialName("funding_category_id") val fundingCategoryId: String? = null,
    val blocked: Boolean = false,
    @SerialName("created_at") val createdAt: String,
) {
    /**
     * valueOf is case-sensitive, so an unknown or differently cased type such as "cheque" falls
     * back to CHEQUE instead of throwing.
     */
    fun toDomain(): BankAccount = BankAccount(
        id = id,
        userId = userId,
        name = name,
        balance = balance,
        type = runCatching { AccountType.valueOf(type) }.getOrDefault(AccountType.CHEQUE),
        fundingCategoryId = fundingCategoryId,
        blocked = blocked,
    )
}
