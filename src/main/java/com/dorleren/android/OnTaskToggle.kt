package com.dorleren.android

import com.dorleren.shared.tasks.TaskController
import com.dorleren.shared.tasks.TaskLine

/** Bascule d'une tâche : la décoche si elle est faite, sinon la complète avec sa durée. */
suspend fun onTaskToggle(line: TaskLine, tasks: TaskController) {
    // Both branches pass the window start to select the occurrence being changed.
    if (line.done) tasks.uncomplete(line.taskId, line.windowStartISO)
    else tasks.complete(line.taskId, line.windowStartISO, line.durationMinutes)
}

/** La bascule de [line], comme action à passer à [actReload]. */
fun onTaskToggleAction(line: TaskLine, tasks: TaskController): suspend () -> Unit = { onTaskToggle(line, tasks) }
