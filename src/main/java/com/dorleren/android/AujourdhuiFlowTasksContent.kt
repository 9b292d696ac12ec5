/*
 * Shows today's tasks from the board: pending ones first, then completed ones in a "Fait" group
 * that starts collapsed. Every row's toggle goes through scope.actReload with the shared busy,
 * boardState and error states. It passes the action from onTaskToggleAction and a transform that
 * refreshes the board's tasks. Rows are read from the constructor's board, and busy.value is
 * passed to every row.
 */
package com.dorleren.android

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorleren.shared.home.HomeBoard
import com.dorleren.shared.home.HomeController
import com.dorleren.shared.tasks.TaskController
import com.dorleren.shared.tasks.TaskLine

import kotlinx.coroutines.CoroutineScope

class AujourdhuiFlowTasksContent(
    private val scope: CoroutineScope,
    private val tasks: TaskController,
    private val home: HomeController,
    private val board: HomeBoard,
    private val busy: MutableState<Boolean>,
    private val boardState: MutableState<HomeBoard?>,
    private val error: MutableState<String?>,
) {
    @Composable fun Content() {
                // Bascule la tache, puis recharge les taches du jour dans le board.
                val onTaskToggle: (TaskLine) -> Unit = { t ->
                    scope.actReload(busy, boardState, error, onTaskToggleAction(t, tasks)) {
                        // Only tasks is replaced with a fresh home.todayTasks() result; every
                        // other field of the board given to this lambda is kept.
                        it.copy(tasks = home.todayTasks())
                    }
                }
                // The two filters split tasks on done and keep board order, e.g. [A done, B, C
                // done] gives pending [B] and done [A, C].
                val pending = board.tasks.filter { !it.done }
                val done = board.tasks.filter { it.done }
                for (t in pending) HomeTaskRow(t, busy.value) { onTaskToggle(t) }
                // « Fait » replie par defaut, depliable au tap.
                if (done.isNotEmpty()) {
                    // The remembered flag lives only while this branch is composed. If done
                    // empties and later refills, the group reopens collapsed.
                    var showDone by remember { mutableStateOf(false) }
                    Text(
                        "Fait (${done.size}) " + if (showDone) "▴" else "▾",
                        Modifier.fillMaxWidth().clickable { showDone = !showDone }.padding(vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Completed rows keep their toggle, so tapping one sends it through the same
                    // reload path as a pending task.
                    if (showDone) {
                        for (t in done) HomeTaskRow(t, busy.value) { onTaskToggle(t) }
                    }
                }
    }
}
