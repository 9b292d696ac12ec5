package com.dorleren.android

import androidx.compose.runtime.MutableState
import com.dorleren.shared.tasks.EditableTask
import com.dorleren.shared.tasks.TaskBoard
import com.dorleren.shared.tasks.TaskController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Re-récupère la planche puis les tâches éditables ; un échec des éditables
// laisse la planche fraîche en place.
internal val tachesFlowReload: suspend (
    TaskController,
    MutableState<TaskBoard?>,
    MutableState<List<EditableTask>>,
    MutableState<String?>,
    MutableState<Boolean>,
) -> Unit = { controller, board, editables, error, loading ->
    loading.value = true
    runCatching { controller.board() }
        .onSuccess { fresh ->
            // Board is stored before candidates are fetched, so a candidate failure still leaves
            // the fresh board shown.
            board.value = fresh
            runCatching { controller.editableTasks() }
                .onSuccess { editables.value = it } // échec ignoré : la planche reste affichée
            // Cleared even when the candidate fetch failed, since that failure never sets an
            // error.
            error.value = null
        }
        .onFailure { error.value = it.message }
    loading.value = false
}

// Lance un rechargement dans la portée de l'écran.
internal fun tachesFlowLaunchReload(
    scope: CoroutineScope,
    controller: TaskController,
    board: MutableState<TaskBoard?>,
    editables: MutableState<List<EditableTask>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Returns without waiting; callers see results only through the passed states.
    scope.launch {
        tachesFlowReload(controller, board, editables, error, loading)
    }
}
