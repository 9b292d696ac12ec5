/*
 * Renders a task card's week lines, or a placeholder when there are none, followed by a
 * collapsible list of done lines. Each row's toggle callback hands the shared busyId, board,
 * editables, error and loading states to toggleTask, and a row is shown busy when busyId holds its
 * taskId.
 */
package com.dorleren.android

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorleren.shared.tasks.EditableTask
import com.dorleren.shared.tasks.TaskBoard
import com.dorleren.shared.tasks.TaskController
import com.dorleren.shared.tasks.TaskLine
import kotlinx.coroutines.CoroutineScope

/**
 * Le contenu d'une carte « Tâches » du flux : les lignes de la semaine (ou un message si vide),
 * puis un en-tête cliquable qui replie/déplie la liste des tâches faites. Le cercle cochable
 * d'une ligne bascule la tâche (toggle), la ligne en cours de traitement étant repérée par busyId.
 */
internal class WeekCardContent(
    private val week: List<TaskLine>,
    private val today: List<TaskLine>,
    private val done: List<TaskLine>,
    private val scope: CoroutineScope,
    private val controller: TaskController,
    private val context: Context,
    private val busyId: MutableState<String?>,
    private val board: MutableState<TaskBoard?>,
    private val editables: MutableState<List<EditableTask>>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        if (week.isEmpty()) {
            // The wording depends on today: with an empty week but, say, two lines due today, the
            // label says there is nothing else this week.
            val label = if (today.isEmpty()) "Rien cette semaine." else "Rien d'autre cette semaine."
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 8.dp))
        } else {
            for (line in week) {
                val rowTaskId = line.taskId
                // busyId holds a single id, so at most one row, whether in the week or in the done
                // list, is drawn busy at a time.
                val busy = busyId.value == rowTaskId
                // The callback is remembered per line and rebuilt only when scope, controller,
                // context or the line changes; the state holders are not keys, so the lambda keeps
                // the holders it captured first.
                val onToggle = remember(scope, controller, context, line) {
                    { toggleTask(scope, busyId, controller, board, editables, error, loading, context, line) }
                }
                WeekRow(line, busy, onToggle)
            }
        }
        if (done.isNotEmpty()) {
            // « Fait (N) ▾ » — replie/déplie les lignes faites.
            var doneExpanded by remember { mutableStateOf(false) }
            Row(
                modifier = Modifier.fillMaxWidth().clickable { doneExpanded = !doneExpanded }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With three done lines, the header reads "Fait (3) ▾" while collapsed and "Fait
                // (3) ▴" once expanded.
                Text(
                    "Fait (${done.size}) ${if (doneExpanded) "▴" else "▾"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (doneExpanded) {
                // Done rows reuse WeekRow and toggleTask, so tapping one of them goes through the
                // same toggle path as a week row.
                for (doneLine in done) {
                    val doneRowTaskId = doneLine.taskId
                    val doneBusy = busyId.value == doneRowTaskId
                    val onDoneToggle = remember(scope, controller, context, doneLine) {
                        { toggleTask(scope, busyId, controller, board, editables, error, loading, context, doneLine) }
                    }
                    WeekRow(doneLine, doneBusy, onDoneToggle)
                }
            }
        }
    }
}
