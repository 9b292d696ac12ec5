package com.dorleren.ui.personal

import com.dorleren.shared.domain.usecase.allocation.ProjectEnvelope

/** Sets the monthly amount of a project envelope. */
internal class AllocationsProjectAmountSetter(
    private val vm: AllocationsViewModel,
    private val env: ProjectEnvelope,
) : (Double) -> Unit {
    override fun invoke(d: Double) {
        // Uses the envelope id captured at construction, so the amount goes to the envelope the
        // editor was opened for.
        vm.setProjectAmount(env.id, d)
    }
}
