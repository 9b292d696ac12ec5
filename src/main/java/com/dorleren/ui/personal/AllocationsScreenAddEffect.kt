package com.dorleren.ui.personal

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AllocationsScreenAddEffect(
    private val addRequest: Int,
    private val isActive: Boolean,
    private val lastAdd: MutableIntState,
    private val showAddChooser: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only react to a new add request, and open the chooser only while active
        if (addRequest != lastAdd.intValue) {
            // The request is recorded even when inactive, so a request made while inactive is
            // consumed and will not open the chooser later.
            lastAdd.intValue = addRequest
            if (isActive) {
                showAddChooser.value = true
            }
        }
    }
}
