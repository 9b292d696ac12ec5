/*
 * Shows the household's weekly task board and sends each toggle or edit through TaskController.
 * Its state is held as MutableState objects rather than delegated vars, so top-level helpers such
 * as reloadAndReschedule, tachesFlowRefresh, toggleTask and the line toggles can write into the
 * same values. toggleTask picks pendingLineToggle or doneLineToggle by the line's done flag. Each
 * of these marks the row busy, reloads the board, then shows tachesFlowUndoToast. Opening a task
 * swaps the board for TaskEditPanel, and a save reloads and reschedules.
 */
package com.dorleren.android

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.dorleren.shared.domain.tasks.formatMinutes
import com.dorleren.shared.tasks.EditableTask
import com.dorleren.shared.tasks.TaskBoard
import com.dorleren.shared.tasks.TaskController
import com.dorleren.shared.tasks.TaskLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tâches du foyer : la semaine en cartes (aujourd'hui, cette semaine et les faites repliées),
 * puis toutes les tâches, qu'un tap ouvre dans l'éditeur.
 */
@Composable
fun TachesFlow() {
    val controller = remember { TaskController() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val board = remember { mutableStateOf<TaskBoard?>(null) }
    val editables = remember { mutableStateOf<List<EditableTask>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    // Holds the taskId of the row whose toggle is running, or null. It is one value shared by all
    // rows.
    val busyId = remember { mutableStateOf<String?>(null) }
    var target by remember { mutableStateOf<EditTarget?>(null) }

    // Runs once on entry; the same call follows every save from the editor.
    LaunchedEffect(Unit) { reloadAndReschedule(controller, board, editables, error, loading, context) }

    // L'éditeur remplace la planche tant qu'une tâche est ouverte.
    target?.let { t ->
        TaskEditPanel(
            controller, t,
            onSaved = {
                target = null
                scope.launch { reloadAndReschedule(controller, board, editables, error, loading, context) }
            },
            onClose = { target = null },
        )
        // Returning here keeps the board from being composed under the editor. onClose drops the
        // editor without reloading.
        return
    }
    // Every reload sets loading, so the spinner stands only for a board not loaded yet.
    val current = board.value
    when {
        current == null && loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // No board and not loading means the load failed. The message, or a dash when there is
        // none, shows without pull-to-refresh.
        current == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(error.value ?: "—", color = MaterialTheme.colorScheme.error)
        }
        else -> Refreshable(
            refreshing = refreshing.value,
            onRefresh = { tachesFlowRefresh(scope, controller, refreshing, board, editables, error, loading) },
        ) {
            // The three lists split thisWeek with no overlap. A pending line that closes today
            // goes to today, any other pending line goes to week, and every done line goes to
            // done, even if it closes today.
            val today = current.thisWeek.filter { !it.done && it.closesToday }
            val week = current.thisWeek.filter { !it.done && !it.closesToday }
            val done = current.thisWeek.filter { it.done }
            Column(
                Modifier
                    .fillMaxSize()
                    .background(pageBackground())
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Errors from later loads or toggles show here, while the last good board stays
                // below.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Text(
                    "Reste ${formatMinutes(current.minutesRemaining)} sur ${formatMinutes(current.minutesTotal)} cette semaine",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 8.dp),
                )
                // The today card is left out when it is empty, while "Cette semaine" is always
                // drawn and also receives today and done.
                if (today.isNotEmpty()) CardSection("Aujourd'hui") {
                    TodayTaskRows(today, scope, controller, context, busyId, board, editables, error, loading)
                }
                CardSection("Cette semaine") {
                    // A new WeekCardContent is built on each composition, and its Content is drawn
                    // at once.
                    WeekCardContent(week, today, done, scope, controller, context, busyId, board, editables, error, loading).Content()
                }
                CardSection("Toutes les tâches") {
                    // A tap opens the editor only if editables holds a task with the same id;
                    // otherwise it does nothing.
                    for (line in current.allTasks) Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { editables.value.firstOrNull { it.id == line.taskId }?.let { target = EditTarget.Existing(it) } }
                            .padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(line.name)
                        Text(line.whenLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    TextButton(onClick = { target = EditTarget.New }) { Text("+ Nouvelle tâche") }
                }
            }
        }
    }
}

/** Une tâche de la semaine : son cercle cochable (un indicateur pendant la bascule), son nom, sa durée et son échéance. */
@Composable
fun WeekRow(line: TaskLine, busy: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While busy, the radio is replaced by a spinner in a 48 dp slot, padded down to a 24 dp
        // ring. The spinner has no click, so the row can't be toggled again mid-toggle.
        if (busy) CircularProgressIndicator(Modifier.size(48.dp).padding(12.dp), strokeWidth = 2.dp)
        else RadioButton(selected = line.done, onClick = onToggle)
        Text(
            line.name,
            modifier = Modifier.weight(1f),
            color = if (line.done) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            textDecoration = if (line.done) TextDecoration.LineThrough else null,
        )
        Text(
            "${formatMinutes(line.durationMinutes)} · ${line.dueLabel}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Bascule une ligne de la carte « Cette semaine » : une ligne à faire par [pendingLineToggle], une faite par [doneLineToggle]. */
internal fun toggleTask(
    scope: CoroutineScope,
    busyId: MutableState<String?>,
    controller: TaskController,
    board: MutableState<TaskBoard?>,
    editables: MutableState<List<EditableTask>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    context: Context,
    line: TaskLine,
) {
    // The helper is chosen from line.done as it is now. Both helpers take the same arguments and
    // return a lambda.
    val toggle = if (line.done) doneLineToggle(line, scope, busyId, controller, board, editables, error, loading, context)
    else pendingLineToggle(line, scope, busyId, controller, board, editables, error, loading, context)
    // Invoking the lambda only launches the coroutine, so toggleTask returns before the toggle
    // finishes.
    toggle()
}

/** Dit ce que la bascule a fait ; toucher la ligne à nouveau l'annule. */
internal fun tachesFlowUndoToast(context: Context, line: TaskLine, nowDone: Boolean) {
    // nowDone comes from the caller. Both toggle helpers pass the negation of the done flag
    // captured in line, so it describes the state after the toggle.
    val state = if (nowDone) "faite" else "à faire"
    Toast.makeText(context, "« ${line.name} » $state. Touchez-la à nouveau pour annuler.", Toast.LENGTH_SHORT).show()
}
