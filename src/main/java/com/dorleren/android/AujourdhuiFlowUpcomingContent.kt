/*
 * Shows the upcoming agenda: a placeholder line when the list is empty, otherwise each day's
 * formatted date as a header followed by one AgendaRow per line. It reads upcoming.value during
 * composition, so replacing that state redraws the section.
 */
package com.dorleren.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorleren.shared.domain.agenda.JourAgenda

class AujourdhuiFlowUpcomingContent(
    private val upcoming: MutableState<List<JourAgenda>>,
) {
    @Composable fun ColumnScope.Content() {
                // Only the first header gets 6 dp of top padding, later ones 12 dp, which
                // separates day groups without a gap at the top.
                if (upcoming.value.isEmpty()) Text("Rien d'ici 7 jours.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 8.dp))
                else upcoming.value.forEachIndexed { i, jour ->
                    Text(frDate(jour.date), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = if (i == 0) 6.dp else 12.dp, bottom = 2.dp))
                    jour.lignes.forEach { AgendaRow(it) }
                }
    }
}
