/*
 * Click handler tied to a single category envelope. Each call forwards the envelope's id to the
 * supplied edit callback.
 */
package com.dorleren.ui.personal

import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope

internal class EditCategoryFromInstallment(
    private val onEditCategory: (String) -> Unit,
    private val env: CategoryEnvelope,
) : () -> Unit {
    override fun invoke() {
        onEditCategory(env.id)
    }
}
