/*
 * Click handler that turns its category envelope into a PrevuEdit with the given function. It
 * writes the result into the shared nullable state, overwriting whatever it held.
 */
package com.dorleren.ui.personal

import androidx.compose.runtime.MutableState
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope

internal class OpenPrevuEditFromInstallment(
    private val categoryPrevuEdit: (CategoryEnvelope) -> PrevuEdit,
    private val env: CategoryEnvelope,
    private val prevuEdit: MutableState<PrevuEdit?>,
) : () -> Unit {
    override fun invoke() {
        prevuEdit.value = categoryPrevuEdit(env)
    }
}
