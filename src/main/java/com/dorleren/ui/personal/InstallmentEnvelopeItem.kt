/*
 * Renders one instalment envelope as a lazy-list row. It looks up the envelope's instalment data
 * by id in the current UI state, then shows either the remaining balance or a paid label, plus the
 * payments made out of the term. Tapping opens the prevu editor and a long press edits the
 * category.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope
import com.dorleren.ui.common.format2

/** Item content for instalment envelopes: payments made over the term and remaining amount. */
internal class InstallmentEnvelopeItem(
    private val items: List<CategoryEnvelope>,
    private val categoryPrevuEdit: (CategoryEnvelope) -> PrevuEdit,
    private val onEditCategory: (String) -> Unit,
    private val state: State<AllocationsUiState>,
    private val prevuEdit: MutableState<PrevuEdit?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        val inst = state.value.installments.getValue(e.id)
        // Any remaining balance at or below zero counts as paid off.
        val done = inst.remaining <= 0.0
        if (index != 0) HorizontalDivider()
        // Payments made are the term minus the payments left, so a 12-month term with 4 payments
        // left shows 8/12.
        BudgetRow(
            label = e.name,
            value1 = if (done) "Payé" else format2(inst.remaining),
            value2 = "${inst.termMonths - inst.paymentsLeft}/${inst.termMonths}",
            monthAmount = e.monthAmount,
            colorByMonthAmount = if (e.available < 0) RED else GREEN,
            onClick = OpenPrevuEditFromInstallment(categoryPrevuEdit, e, prevuEdit),
            onLongClick = EditCategoryFromInstallment(onEditCategory, e),
        )
    }
}
