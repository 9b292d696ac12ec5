/*
 * Shows three segmented buttons for a tracking schedule mode: each click writes its code into the
 * shared MutableState, and the button whose code equals that state's value is drawn selected.
 */
package com.dorleren.android

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Les segments du mode de planification d'un suivi, liés à [mode]. */
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.schedSegments(mode: MutableState<String>) =
    with(SchedModeRowContent(mode)) { Content() }

internal class SchedModeRowContent(private val state: MutableState<String>) {
    @Composable
    fun SingleChoiceSegmentedButtonRowScope.Content() {
        val modes = listOf(
            "SLOTS" to "Créneaux",
            "COUNT" to "Compteur",
            "INTERVAL" to "Intervalle",
        )
        for ((index, item) in modes.withIndex()) {
            val (mode, text) = item
            // Any value other than the three codes leaves every segment unselected.
            val sel = state.value == mode
            // Because the remember call is keyed on mode, the click lambda is kept across
            // recompositions and rebuilt only when the code at this position changes.
            val cb = remember(mode) { { state.value = mode } }
            SegmentedButton(
                selected = sel,
                onClick = cb,
                shape = SegmentedButtonDefaults.itemShape(index, modes.size),
                label = { Text(text) },
            )
        }
    }
}
