/*
 * Produces the toggle callback for a pending task line, following the same steps as
 * doneLineToggle. It sets the busy id and toggles the task through the controller. On success it
 * reloads and shows an undo toast; on failure it stores the error message. Either way it then
 * clears the busy id.
 */
package com.dorleren.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorleren.shared.tasks.EditableTask
import com.dorleren.shared.tasks.TaskBoard
import com.dorleren.shared.tasks.TaskController
import com.dorleren.shared.tasks.TaskLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun pendingLineToggle(
    line: TaskLine,
    scope: CoroutineScope,
    busyId: MutableState<String?>,
    controller: TaskController,
    board: MutableState<TaskBoard?>,
    editables: MutableState<List<EditableTask>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    context: Context,
): () -> Unit = {
    scope.launch {
        busyId.value = line.taskId
        // Negates the done flag captured in line when this lambda was built.
        runCatching { onTaskToggle(line, controller) }
            .onFailure { error.value = it.message }
            .onSuccess {
                tachesFlowReload(controller, board, editables, error, loading)
                // A pending line captured with done = false passes true to the toast.
                tachesFlowUndoToast(context, line, !line.done)
            }
        busyId.value = null
    }
}
