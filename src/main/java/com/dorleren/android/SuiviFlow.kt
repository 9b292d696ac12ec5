/*
 * Shows the trackers in three cards and sends each tap to TrackerController. reload fetches the
 * board and ends loading. act runs one action at a time under busy, then fetches the board again.
 * target swaps the whole screen for the editor. A tick on a due item checks or unchecks a slot, or
 * logs an entry, depending on the schedule mode. AdHocRow turns its field into a level or a value
 * for logEntry.
 */
package com.dorleren.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dorleren.shared.CompanionCache
import com.dorleren.shared.domain.trackers.DueItem
import com.dorleren.shared.domain.trackers.SchedMode
import com.dorleren.shared.domain.trackers.Tracker
import com.dorleren.shared.domain.trackers.TrackerKind
import com.dorleren.shared.domain.trackers.partitionDue
import com.dorleren.shared.trackers.TrackerBoard
import com.dorleren.shared.trackers.TrackerController
import kotlinx.coroutines.launch

/**
 * Suivi : les suivis dus aujourd'hui (« Fait (N) » replié), ceux qu'on note au fil du jour
 * (événements et mesures), puis tous les suivis, qu'un tap ouvre dans l'éditeur.
 */
@Composable
fun SuiviFlow() {
    val controller = remember { TrackerController() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var board by remember { mutableStateOf<TrackerBoard?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var target by remember { mutableStateOf<TrackerTarget?>(null) }

    // A failure keeps the previous board, so after a failed refresh the old list stays with the
    // message above it. error is cleared only by a successful load, and loading ends either way.
    suspend fun reload() {
        try {
            board = controller.board()
            error = null
        } catch (_: Throwable) {
            error = "Impossible de charger les suivis."
        } finally {
            loading = false
        }
    }
    /** Exécute une action puis recharge les suivis ; ignorée pendant une autre. */
    fun act(block: suspend () -> Unit) {
        // The check and the set happen before the launch, so a second tap during a running action
        // is dropped, not queued.
        if (busy) return
        busy = true
        scope.launch {
            try {
                block()
                // Fetches the board directly instead of calling reload, so loading is untouched
                // and a success does not clear an earlier error message.
                board = controller.board()
            } catch (_: Throwable) {
                // Any failure, of the action or of the fetch, shows this one message and leaves
                // the board as it was.
                error = "Action échouée."
            } finally {
                busy = false
            }
        }
    }
    val onTick: (DueItem) -> Unit = { item ->
        act {
            when (item.mode) {
                SchedMode.SLOTS -> {
                    // A missing slot time becomes 0:00. A slot at 08:30 gives h = 8 and m = 30.
                    val h = item.slotTime?.hour ?: 0; val m = item.slotTime?.minute ?: 0
                    // The same tap toggles: a done slot is unchecked, and any other slot is
                    // checked.
                    if (item.done) controller.uncheckSlot(item.trackerId, h, m)
                    else controller.checkSlot(item.trackerId, h, m)
                }
                // For these modes every tap adds one entry, whether or not the item is already
                // done.
                SchedMode.COUNT, SchedMode.INTERVAL -> controller.logEntry(item.trackerId)
            }
        }
    }

    LaunchedEffect(Unit) { reload() }

    // L'éditeur remplace la liste ; après un changement, les rappels des suivis sont replanifiés.
    target?.let { t ->
        TrackerEditPanel(
            controller, t,
            onSaved = {
                target = null
                scope.launch {
                    // The reload comes first, then the reminders are rescheduled, and a reschedule
                    // failure is ignored. onClose closes the editor without reloading.
                    reload()
                    runCatching { TaskNotifier.reschedule(context) }
                }
            },
            onClose = { target = null },
        )
        // Returning from the composable keeps the list from being composed under the editor.
        return
    }

    when {
        // Only reload clears loading and nothing sets it again, so this spinner shows only before
        // the first load. Later refreshes use the pull indicator.
        loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // The first load failed. The message shows without the pull-to-refresh box, and a dash is
        // drawn when error is null.
        board == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(error ?: "—", color = MaterialTheme.colorScheme.error)
        }
        else -> Refreshable(
            refreshing = refreshing,
            onRefresh = {
                scope.launch {
                    refreshing = true
                    // reload catches every Throwable, so refreshing always returns to false after
                    // the cache is cleared and the board is fetched.
                    CompanionCache.invalidateAll()
                    reload()
                    refreshing = false
                }
            },
        ) {
            // board is a delegated var, so it can't be smart-cast; the when has already seen it as
            // non-null in this branch.
            val current = board!!
            Column(
                Modifier
                    .fillMaxSize()
                    .background(pageBackground())
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The due card is left out when nothing is due. Its rows come from the active and
                // fait lists that partitionDue returns, with fait behind a collapsed toggle.
                if (current.due.isNotEmpty()) CardSection("À faire") {
                    val parts = partitionDue(current.due)
                    for (due in parts.active) HomeTrackerRow(due, busy, {}, onTick)
                    if (parts.fait.isNotEmpty()) {
                        // Remembered inside the if, so when fait empties the state is dropped and
                        // the section comes back collapsed.
                        var faitOpen by remember { mutableStateOf(false) }
                        Text(
                            "Fait (${parts.fait.size}) ${if (faitOpen) "▴" else "▾"}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.fillMaxWidth().clickable { faitOpen = !faitOpen }.padding(vertical = 6.dp),
                        )
                        if (faitOpen) for (due in parts.fait) HomeTrackerRow(due, busy, {}, onTick)
                    }
                }
                if (current.adHoc.isNotEmpty()) CardSection("Au fil du jour") {
                    // A tracker with no entry in todayCounts shows 0, which also disables its −1
                    // button.
                    for (t in current.adHoc) AdHocRow(
                        t, current.todayCounts[t.id] ?: 0, busy,
                        onLog = { level, value -> act { controller.logEntry(t.id, level, value) } },
                        onUndo = { act { controller.decrementCount(t.id) } },
                    )
                }
                // Always drawn, even with no trackers, so the add button stays reachable. Tapping
                // a name opens the editor on that tracker.
                CardSection("Mes suivis") {
                    for (t in current.all) Text(
                        "${t.emoji?.let { "$it " } ?: ""}${t.name}",
                        Modifier.fillMaxWidth().clickable { target = TrackerTarget.Existing(t) }.padding(vertical = 10.dp),
                    )
                    TextButton(onClick = { target = TrackerTarget.New }) { Text("+ Nouveau suivi") }
                }
            }
        }
    }
}

/** Un événement ou une mesure : le compte du jour, la saisie (valeur ou note sur l'échelle), « Noter » et « −1 ». */
@Composable
private fun AdHocRow(t: Tracker, count: Int, busy: Boolean, onLog: (Int?, Double?) -> Unit, onUndo: () -> Unit) {
    // Keyed on t.id, so each tracker keeps its own text, and a different tracker in this slot
    // starts empty.
    var input by remember(t.id) { mutableStateOf("") }
    val measure = t.kind == TrackerKind.MEASURE
    // Only scaled trackers get a level. The integer typed is clamped to 0..scaleMax, so with
    // scaleMax 5, "8" gives 5, "-2" gives 0 and "3.5" gives null.
    val level = t.scaleMax?.let { max -> input.toIntOrNull()?.coerceIn(0, max) }
    // A comma is read as the decimal point, so "2,5" gives 2.5.
    val value = input.replace(',', '.').toDoubleOrNull()
    // The field shows for a measure or a scaled event, and then must hold a number.
    val asks = measure || t.scaleMax != null
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${t.emoji?.let { "$it " } ?: ""}${t.name} · $count", Modifier.weight(1f))
        // A measure's label shows its unit, or nothing if it has none. A scaled event's label
        // shows its range, such as 0–5.
        if (asks) OutlinedTextField(
            input, { input = it }, Modifier.width(96.dp), singleLine = true,
            label = { Text(if (measure) t.unit.orEmpty() else "0–${t.scaleMax}") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        // The button is always enabled when there is no field. Otherwise a measure needs a
        // parsable value and a scaled event needs a level, so "abc" disables it. A measure sends
        // its value, plus its level if it is scaled; an event sends only the level.
        OutlinedButton(
            onClick = { if (!busy) { onLog(level, if (measure) value else null); input = "" } },
            enabled = !asks || (if (measure) value else level) != null,
        ) { Text("Noter") }
        // −1 is disabled at zero, and a tap while busy does nothing.
        TextButton(onClick = { if (!busy) onUndo() }, enabled = count > 0) { Text("−1") }
    }
}
