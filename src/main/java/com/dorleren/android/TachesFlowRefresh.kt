/*
 * Launches one refresh in scope. It raises refreshing, clears the companion cache, reloads the
 * board and editable tasks, then lowers refreshing.
 */
package com.dorleren.android

import androidx.compose.runtime.MutableState
import com.dorleren.shared.CompanionCache
import com.dorleren.shared.tasks.EditableTask
import com.dorleren.shared.tasks.TaskBoard
import com.dorleren.shared.tasks.TaskController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pull-to-refresh : vide le cache compagnon puis recharge la planche.
internal fun tachesFlowRefresh(
    scope: CoroutineScope,
    controller: TaskController,
    refreshing: MutableState<Boolean>,
    board: MutableState<TaskBoard?>,
    editables: MutableState<List<EditableTask>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    scope.launch {
        refreshing.value = true
        CompanionCache.invalidateAll()
        tachesFlowReload(controller, board, editables, error, loading)
        // tachesFlowReload catches its own fetch failures, so refreshing is reset even when the
        // board fetch fails.
        refreshing.value = false
    }
}
