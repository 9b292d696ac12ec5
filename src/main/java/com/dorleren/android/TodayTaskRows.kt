/*
 * Renders one WeekRow per task in today inside the enclosing column. Each row's toggle repeats the
 * doneLineToggle steps inline. It marks the task busy and toggles it through the controller. On
 * success it reloads the board and editables and shows an undo toast; on failure it stores the
 * error message.
 */
package com.dorleren.android

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorleren.shared.tasks.EditableTask
import com.dorleren.shared.tasks.TaskBoard
import com.dorleren.shared.tasks.TaskController
import com.dorleren.shared.tasks.TaskLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.TodayTaskRows(
    today: List<TaskLine>,
    scope: CoroutineScope,
    controller: TaskController,
    context: Context,
    busyId: MutableState<String?>,
    board: MutableState<TaskBoard?>,
    editables: MutableState<List<EditableTask>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // busyId holds a single id, so only the row whose taskId matches it shows busy. An empty today
    // list renders no rows.
    today.forEach { line ->
        WeekRow(
            line = line,
            busy = busyId.value == line.taskId,
            onToggle = {
                scope.launch {
                    busyId.value = line.taskId
                    // Flips the done flag captured when the row was composed, not a freshly read
                    // value.
                    runCatching { onTaskToggle(line, controller) }
                        .onFailure { error.value = it.message }
                        .onSuccess {
                            tachesFlowReload(controller, board, editables, error, loading)
                            tachesFlowUndoToast(context, line, !line.done)
                        }
                    // This is reached after failure too, since runCatching absorbs the exception,
                    // so the row never stays busy.
                    busyId.value = null
                }
            },
        )
    }
}
