/*
 * Renders the Today board's trackers: items that partitionDue puts in active appear as rows, and
 * the rest (fait) sit under a collapsible header showing their count. Every row shares one toggle
 * callback, which runs the tracker action through actReload with the busy, board and error states.
 * It then copies the board with a fresh home.dueTrackers() list.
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
import com.dorleren.shared.domain.trackers.DueItem
import com.dorleren.shared.domain.trackers.SchedMode
import com.dorleren.shared.domain.trackers.partitionDue
import com.dorleren.shared.home.HomeBoard
import com.dorleren.shared.home.HomeController
import com.dorleren.shared.trackers.TrackerController
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AujourdhuiTrackerContent(
    scope: CoroutineScope,
    trackers: TrackerController,
    home: HomeController,
    board: HomeBoard,
    busy: MutableState<Boolean>,
    boardState: MutableState<HomeBoard?>,
    errorState: MutableState<String?>,
    onGoToSuivi: () -> Unit,
) {
    // The callback is remembered per scope, trackers and home, so it keeps its identity across
    // recompositions; the state holders it captures are those from the composition where these
    // keys last changed.
    val onTrackerToggle: (DueItem) -> Unit = remember(scope, trackers, home) {
        { item: DueItem ->
            scope.actReload(busy, boardState, errorState,
                act = {
                    when (item.mode) {
                        SchedMode.SLOTS -> {
                            // A null slotTime falls back to 0:00, so the slot at hour 0, minute 0
                            // is checked or unchecked.
                            val h = item.slotTime?.hour ?: 0; val m = item.slotTime?.minute ?: 0
                            if (item.done) trackers.uncheckSlot(item.trackerId, h, m)
                            else trackers.checkSlot(item.trackerId, h, m)
                        }
                        // Count and interval trackers log one entry whether or not the item is
                        // done.
                        SchedMode.COUNT, SchedMode.INTERVAL -> trackers.logEntry(item.trackerId)
                    }
                },
                after = { it.copy(trackers = home.dueTrackers()) })
        }
    }
    val parts = partitionDue(board.trackers)
    for (due in parts.active) HomeTrackerRow(due, busy.value, onGoToSuivi, onTrackerToggle)
    if (parts.fait.isNotEmpty()) {
        // This state is remembered inside the if, so the header starts collapsed again after fait
        // empties and then refills.
        var faitOpen by remember { mutableStateOf(false) }
        Text(
            "Fait (${parts.fait.size}) ${if (faitOpen) "▴" else "▾"}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth().clickable { faitOpen = !faitOpen }.padding(vertical = 6.dp),
        )
        if (faitOpen) for (due in parts.fait) HomeTrackerRow(due, busy.value, onGoToSuivi, onTrackerToggle)
    }
}
