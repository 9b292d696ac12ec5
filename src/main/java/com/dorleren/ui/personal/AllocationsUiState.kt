/*
 * Holds, as one value, everything the personal allocations screen shows: loading and error flags,
 * the selected month, money totals, the common budget figures, and lists of envelopes, cards,
 * groups and installments. Every field is a val, so a changed state is a new instance, usually
 * made with copy().
 */
package com.dorleren.ui.personal

import com.dorleren.shared.domain.model.PersonalCategoryGroup
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope
import com.dorleren.shared.domain.usecase.allocation.CreditCardLine
import com.dorleren.shared.domain.usecase.allocation.FutureAllocation
import com.dorleren.shared.domain.usecase.allocation.ProjectEnvelope
import com.dorleren.shared.domain.usecase.goal.CommonGoalLine
import com.dorleren.shared.domain.usecase.installment.InstallmentInfo
import com.dorleren.shared.domain.util.currentMonth

/**
 * Every field has a default, so AllocationsUiState() is an idle state with zero totals and empty
 * lists. The month default calls currentMonth() each time an instance is built without a month, so
 * it follows the current date rather than being fixed once.
 */
data class AllocationsUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val month: String = currentMonth(),
    val accountsTotal: Double = 0.0,
    val totalAllocated: Double = 0.0,
    val toAssign: Double = 0.0,
    val commonAllocated: Double = 0.0,
    val commonSpent: Double = 0.0,
    val commonRemaining: Double = 0.0,
    val commonGoalTarget: Double = 0.0,
    val commonGoalDueDay: Int? = null,
    val commonGoalLines: List<CommonGoalLine> = emptyList(),
    val categories: List<CategoryEnvelope> = emptyList(),
    val projects: List<ProjectEnvelope> = emptyList(),
    val creditCards: List<CreditCardLine> = emptyList(),
    val futureAllocations: List<FutureAllocation> = emptyList(),
    // personal category groups
    val groups: List<PersonalCategoryGroup> = emptyList(),
    val installments: Map<String, InstallmentInfo> = emptyMap(),
    val isSolo: Boolean = false,
)
