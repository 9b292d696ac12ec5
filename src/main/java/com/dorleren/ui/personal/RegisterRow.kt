package com.dorleren.ui.personal

import com.dorleren.shared.domain.model.ClearanceStatus

/** One line of the account register: a dated transaction with a running balance. */
data class RegisterRow(
    val txId: String,
    val date: Long,
    val label: String,
    val categoryLabel: String?,
    val amount: Double,
    val isExpense: Boolean,
    val runningBalance: Double,
    val clearance: ClearanceStatus,
)
