/*
 * Opens the Prévu editor for one project envelope by setting the shared edit state, prefilled with
 * the envelope's monthly amount; saving sends the new amount to the view model under the
 * envelope's id.
 */
package com.dorleren.ui.personal

import androidx.compose.runtime.MutableState

import com.dorleren.shared.domain.usecase.allocation.ProjectEnvelope

/** Opens the "Prévu" editor for a project envelope. */
internal class AllocationsProjectPrevuAction(
    private val env: ProjectEnvelope,
    private val vm: AllocationsViewModel,
    private val prevuEdit: MutableState<PrevuEdit?>,
) : () -> Unit {
    override fun invoke() {
        prevuEdit.value = PrevuEdit(
            title = "Prévu — ${env.name}",
            initial = env.myMonthAmount,
            onSave = AllocationsProjectAmountSetter(vm, env),
        )
    }
}
