/*
 * Describes one expense or income entry on an account, with optional personal and common
 * categories and a clearance status that defaults to UNCLEARED.
 */
package com.dorleren.shared.domain.model

data class Transaction(
    val id: String, val userId: String, val accountId: String,
    val type: TransactionType,
    val amount: Double,
    val personalCategoryId: String?,
    val commonCategoryId: String?,
    val date: Long, val description: String?,
    val clearance: ClearanceStatus = ClearanceStatus.UNCLEARED,
)
