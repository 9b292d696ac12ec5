package com.dorleren.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorleren.shared.tasks.EditableTask
import com.dorleren.shared.tasks.TaskBoard
import com.dorleren.shared.tasks.TaskController

/**
 * Recharge les tâches puis replanifie les notifications du nouveau board.
 */
suspend fun reloadAndReschedule(
    controller: TaskController,
    board: MutableState<TaskBoard?>,
    editables: MutableState<List<EditableTask>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    context: Context,
) {
    // The reload finishes before rescheduling starts. A scheduling exception is dropped, so it
    // never undoes or hides the reload.
    tachesFlowReload(controller, board, editables, error, loading)
    runCatching { TaskNotifier.reschedule(context) } // un échec de planification est ignoré
}
