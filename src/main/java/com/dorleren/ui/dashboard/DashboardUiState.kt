package com.dorleren.ui.dashboard

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorleren.shared.domain.model.Balance
import com.dorleren.shared.domain.model.HouseholdMember
import com.dorleren.shared.domain.model.Transaction
import com.dorleren.shared.domain.usecase.allocation.CommonEnvelope

/**
 * A no-argument instance is the empty, not-loading state. The amount column keeps one width so
 * amounts line up.
 */
data class DashboardUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val members: List<HouseholdMember> = emptyList(),
    val envelope: CommonEnvelope? = null,
    val balances: List<Balance> = emptyList(),
    val transactions: List<Transaction> = emptyList(),
    val amountColumnWidth: Dp = 96.dp,
)
