/*
 * Builds the home screen for today: on entering composition it loads a HomeBoard and the upcoming
 * calendar days into remembered state, then shows a spinner, an error message, or the user-ordered
 * sections followed by the upcoming days. The controllers and state holders are created once and
 * handed to the section content objects, which run their actions through actReload. actReload uses
 * a busy flag to refuse overlapping actions and replaces the board with the result of an `after`
 * step. The row composables at the end draw one tracker, task or payment, and they drop tick and
 * toggle callbacks when readOnly is set.
 */
package com.dorleren.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.dorleren.shared.calendar.CalendarController
import com.dorleren.shared.domain.agenda.JourAgenda
import com.dorleren.shared.domain.trackers.DueItem
import com.dorleren.shared.domain.trackers.SchedMode
import com.dorleren.shared.home.HomeBoard
import com.dorleren.shared.home.HomeController
import com.dorleren.shared.home.HomePayment
import com.dorleren.shared.tasks.TaskController
import com.dorleren.shared.tasks.TaskLine
import com.dorleren.shared.trackers.TrackerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cockpit du jour : suivis, tâches et paiements, dans l'ordre de sections
 *  choisi par l'utilisateur, puis les prochains jours du calendrier.
 *  Quand [organizing] est vrai, le panneau d'organisation ([HomeOrganizePanel])
 *  remplace entièrement cet écran. */
@Composable
fun AujourdhuiFlow(
    /** true → panneau "Organiser l'accueil" affiché à la place du cockpit. */
    organizing: Boolean = false,
    onGoToArgent: () -> Unit = {},
    onGoToSuivi: () -> Unit = {},
    /** Ouvre l'agenda. */
    onOpenAgenda: () -> Unit = {},
) {
    val context = LocalContext.current
    // The controllers are remembered, so each one is created once while this screen stays in
    // composition and is reused on every recomposition.
    val controller = remember { HomeController() }
    val calendar = remember { CalendarController() }
    val trackerController = remember { TrackerController() }
    val taskController = remember { TaskController() }
    // The board stays null until a load succeeds. The same holder is passed to the section
    // contents, and actReload replaces its value after each action.
    val boardState = remember { mutableStateOf<HomeBoard?>(null) }
    val board by boardState
    // Prochains jours du calendrier.
    val upcomingState = remember { mutableStateOf<List<JourAgenda>>(emptyList()) }
    // Loading starts as true so the spinner shows before the LaunchedEffect has run.
    // aujourdhuiReload clears it in its finally block, whether or not the load succeeded.
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // The busy flag is never read in this composable. It is passed to the task and tracker
    // sections so that actReload can reject a second action while one is still running.
    val busyState = remember { mutableStateOf(false) }
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState
    val scope = rememberCoroutineScope()

    // The Unit key makes this load run once per entry into composition, not on each recomposition.
    // It is declared before the organizing check, so the board loads even while the organize panel
    // is shown.
    LaunchedEffect(Unit) { aujourdhuiReload(controller, boardState, errorState, loadingState, calendar, upcomingState) }

    // Mode organisation : le panneau remplace le cockpit.
    if (organizing) {
        HomeOrganizePanel()
        return
    }

    when {
        // The loading branch is tested first, so a board left over from an earlier state is not
        // shown while a load is in progress.
        loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // This branch is reached only when loading has finished with no board, that is, when
        // home.board() threw. The "—" fallback shows if no error message was set.
        board == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(error ?: "—", color = MaterialTheme.colorScheme.error)
        }
        else -> {
            Refreshable(
                refreshing = refreshing,
                onRefresh = {
                    scope.launch {
                        aujourdhuiRefresh(refreshingState, controller, boardState, errorState, loadingState, calendar, upcomingState)
                    }
                },
            ) {
            // The else branch runs only when board was non-null at the check. A delegated property
            // cannot be smart-cast, so `!!` restates that fact inside this lambda.
            val current = board!!
            // The board counts as empty only when all three lists are empty. In that case the
            // celebratory message replaces the sections, but the upcoming-days block below still
            // renders.
            val empty = current.trackers.isEmpty() && current.tasks.isEmpty() &&
                current.payments.isEmpty()
            Column(
                Modifier
                    .fillMaxSize()
                    .background(pageBackground())
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // An error can show above a board that is still present. For example, after a
                // failed action sets "Action échouée.", the previous board stays on screen and the
                // message appears above it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (empty) {
                    Spacer(Modifier.height(40.dp))
                    Text(
                        "Rien de prévu aujourd'hui 🎉",
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium,
                    )
                } else {
                    // Ordre des sections choisi par l'utilisateur.
                    HomePrefs.order(context).forEach { sectionId ->
                        when (sectionId) {
                            "taches" -> if (current.tasks.isNotEmpty()) {
                                // Each section is drawn only when its list is non-empty. An id in
                                // the stored order that matches none of the three branches draws
                                // nothing.
                                Section("Tâches à faire aujourd'hui") {
                                    AujourdhuiFlowTasksContent(scope, taskController, controller, current, busyState, boardState, errorState).Content()
                                }
                            }
                            "suivis" -> if (current.trackers.isNotEmpty()) {
                                Section("Suivis") {
                                    // The tracker section also receives onGoToSuivi, so it can
                                    // open the tracking screen from a row.
                                    AujourdhuiTrackerContent(scope, trackerController, controller, current, busyState, boardState, errorState, onGoToSuivi)
                                }
                            }
                            "paiements" -> if (current.payments.isNotEmpty()) {
                                // Un clic sur un paiement ouvre l'écran Argent.
                                Section("Paiements") { AujourdhuiFlowPaymentsContent(current, onGoToArgent).Content() }
                            }
                        }
                    }
                }
                // Prochains jours : titre et lien vers l'agenda.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(
                        start = 8.dp,
                        top = 14.dp,
                    ),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "PROCHAINS JOURS",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    TextButton(onClick = onOpenAgenda) { Text("Agenda ↗") }
                }
                // The upcoming content reads upcomingState directly, so it recomposes when the
                // reload fills that state after the board has already been shown.
                CardSection(title = null) { with(AujourdhuiFlowUpcomingContent(upcomingState)) { Content() } }
            }
            }
        }
    }
}

/**
 * The board is loaded first, and loading is cleared in finally, so the page can appear before the
 * agenda arrives. If the load fails, the board keeps its previous value, which is null on the
 * first load, and the error screen is shown.
 */
suspend fun aujourdhuiReload(
    home: HomeController,
    board: MutableState<HomeBoard?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    calendar: CalendarController,
    upcoming: MutableState<List<JourAgenda>>,
) {
    try {
        board.value = home.board()
        error.value = null
    } catch (_: Throwable) {
        error.value = "Impossible de charger l'accueil."
    } finally {
        loading.value = false
    }
    // This runs after loading has been cleared, so the upcoming days fill in later. Any failure
    // here leaves an empty list instead of an error message.
    upcoming.value = runCatching { calendar.agenda(1) }.getOrDefault(emptyList())
}

/** Exécute une action puis recharge la planche. */
fun CoroutineScope.actReload(
    busy: MutableState<Boolean>,
    board: MutableState<HomeBoard?>,
    error: MutableState<String?>,
    act: suspend () -> Unit,
    after: suspend (HomeBoard) -> HomeBoard,
) {
    // The guard is checked and the flag is set on the caller's thread before launch. A second tap
    // during a running action therefore returns at once and starts no coroutine.
    if (busy.value) return
    busy.value = true
    launch {
        try {
            act()
            // `after` receives the current board, and its result replaces the board. When no board
            // is present, `after` is skipped even though act has already run.
            board.value?.let { board.value = after(it) }
        } catch (_: Throwable) {
            // A throw from either act or after keeps the old board and sets this message. A later
            // successful action does not clear an earlier message.
            error.value = "Action échouée."
        } finally {
            // The flag is reset in finally, so a failed action does not leave the other actions
            // blocked.
            busy.value = false
        }
    }
}

/**
 * Wraps CardSection with a required, non-null title. The upcoming-days block calls CardSection
 * directly with a null title.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    CardSection(title) { content() }
}

@Composable
internal fun HomeTrackerRow(
    item: DueItem,
    readOnly: Boolean,
    onClick: () -> Unit,
    onTick: (DueItem) -> Unit,
) {
    // An emoji gets a trailing space, so emoji "💧" with name "Eau" reads "💧 Eau". With no emoji,
    // the name starts the line.
    val prefix = item.emoji?.let { "$it " } ?: ""
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (item.mode) {
            SchedMode.SLOTS -> Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checked state always comes from item.done. In read-only mode a tap is
                // ignored, and the box only changes after the board itself changes.
                Checkbox(
                    checked = item.done,
                    onCheckedChange = { if (!readOnly) onTick(item) },
                )
                // The time is zero-padded, so 7:05 shows as "07:05". When there is no slot time,
                // trim drops the trailing space after the label.
                val time = item.slotTime?.let { "%02d:%02d".format(it.hour, it.minute) } ?: ""
                Text("$prefix${item.name} · ${item.slotLabel} $time".trim())
            }
            SchedMode.COUNT -> {
                // For example, a count of 3 against a target of 8 shows "3/8". The +1 button is
                // the only way to advance it from this row.
                Text(
                    "$prefix${item.name}   ${item.count}/${item.target}",
                    modifier = Modifier.weight(1f),
                )
                OutlinedButton(onClick = { if (!readOnly) onTick(item) }) { Text("+1") }
            }
            SchedMode.INTERVAL -> {
                // A null nextDue means the item is due now. Otherwise only the hour and minute of
                // the next due time are shown.
                val next = item.nextDue?.let { "prochaine %02d:%02d".format(it.hour, it.minute) }
                    ?: "à faire maintenant"
                Text(
                    "$prefix${item.name} · $next",
                    modifier = Modifier.weight(1f),
                )
                OutlinedButton(onClick = { if (!readOnly) onTick(item) }) { Text("Fait") }
            }
        }
    }
}

@Composable
internal fun HomeTaskRow(line: TaskLine, readOnly: Boolean, onToggle: () -> Unit) {
    // Unlike the tracker and payment rows, this row is not clickable. Only the checkbox reacts,
    // and only when readOnly is false.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = line.done,
            onCheckedChange = { if (!readOnly) onToggle() },
        )
        // Done tasks are dimmed and struck through. Pending tasks use the normal surface text
        // color with no decoration.
        Text(
            line.name,
            color = if (line.done) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.onSurface,
            textDecoration = if (line.done) TextDecoration.LineThrough else null,
        )
    }
}

@Composable
internal fun HomePaymentRow(payment: HomePayment, onClick: () -> Unit) {
    // The whole row is clickable. SpaceBetween puts the label at the start and the amount at the
    // end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(payment.label)
        Text(payment.amountLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
