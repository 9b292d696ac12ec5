package com.dorleren.android

import com.dorleren.shared.tasks.EditableTask
import com.dorleren.shared.tasks.TaskController

/** Ce que l'éditeur de tâche ouvre : une nouvelle tâche ou une tâche existante. */
sealed interface EditTarget {
    data object New : EditTarget
    data class Existing(val task: EditableTask) : EditTarget
}

/** Les champs saisis dans l'éditeur de tâche. */
data class EditRequest(
    val name: String,
    val ownerId: String?,
    val durationMinutes: Int,
    val cadenceUnit: String,
    val cadenceEvery: Int,
    val pinnedWeekday: Int?,
)

/** Crée la tâche (id null) ou la modifie. */
suspend fun TaskController.save(id: String?, req: EditRequest): Result<Unit> = runCatching {
    if (id == null) createTask(req.name, req.durationMinutes, req.cadenceUnit, req.cadenceEvery, req.pinnedWeekday, req.ownerId)
    else updateTask(id, req.name, req.durationMinutes, req.cadenceUnit, req.cadenceEvery, req.pinnedWeekday, req.ownerId)
}
