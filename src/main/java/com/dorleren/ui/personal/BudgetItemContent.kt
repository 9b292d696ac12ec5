package com.dorleren.ui.personal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope
import com.dorleren.ui.common.format2

/** Item content for instalment envelopes: payments made over the term and remaining amount. */
private class BudgetItemContent(
    private val items: List<CategoryEnvelope>,
    private val categoryPrevuEdit: (CategoryEnvelope) -> Unit,
    private val onEditCategory: (CategoryEnvelope) -> Unit,
    private val stateDelegate: State<AllocationsUiState>,
    private val prevuEditDelegate: MutableState<CategoryEnvelope?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * A non-positive remaining shows "Payé"; the counter shows payments made, e.g. term 12 with 4
     * left gives "8/12".
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // getValue throws if the envelope id has no instalment entry, so every listed envelope
        // needs one in state.
        val inst = stateDelegate.value.installments.getValue(e.id)
        val done = inst.remaining <= 0.0
        // The divider goes between rows only, never above the first.
        if (index != 0) HorizontalDivider()
        BudgetRow(
            name = e.name,
            spent = if (done) "Payé" else format2(inst.remaining),
            available = "${inst.termMonths - inst.paymentsLeft}/${inst.termMonths}",
            prevu = e.monthAmount,
            tintColor = if (e.available < 0) RED else GREEN,
            onPrevuEdit = PrevuEditAction(categoryPrevuEdit, e, prevuEditDelegate),
            onEdit = OnEditAction(onEditCategory, e),
        )
    }
}
