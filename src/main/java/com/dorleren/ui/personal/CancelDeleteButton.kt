/*
 * Renders a text button that dismisses the pending group deletion by clearing the shared deletion
 * target; no view model call is made and no envelopes move.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorleren.shared.domain.model.PersonalCategoryGroup

class CancelDeleteButton(
    private val deleteGroupTarget: MutableState<PersonalCategoryGroup?>
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { deleteGroupTarget.value = null }) { Text("Annuler") }
    }
}
