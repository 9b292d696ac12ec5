/*
 * Shows the household's projects in one scrolling list, headed by a form for creating a project,
 * with swipe to delete behind a confirmation dialog. A ProjectsViewModel built from AppGraph
 * supplies the members, projects, loading flag and error, and it reloads on each resume. The form
 * text stays in local state and is turned into numbers only when the create button is pressed. A
 * loading overlay covers the list while the model is busy.
 */
package com.dorleren.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorleren.shared.domain.model.ProjectSummary
import com.dorleren.ui.common.ConfirmDeleteDialog
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.ParityListRow
import com.dorleren.ui.common.ReloadOnResume
import com.dorleren.ui.common.SwipeToDeleteBox
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.format2
import com.dorleren.ui.di.AppGraph

/** The household's projects with their progress, a form to start one, and swipe to delete. */
@Composable
fun ProjectsPane(onEditProject: (String) -> Unit) {
    // The factory runs only when no model exists yet for this owner, so the dependencies are read
    // once for each model.
    val vm: ProjectsViewModel = viewModel {
        ProjectsViewModel(AppGraph.getProjects, AppGraph.createProject, AppGraph.deleteProject, AppGraph.session)
    }
    // Recomposes the pane each time the model publishes a new state.
    val state by vm.state.collectAsStateValue()
    // Reloads on every resume, so changes made on another screen show up after returning here.
    ReloadOnResume { vm.load() }
    // The form fields use remember, not rememberSaveable, so typed text is lost when the activity
    // is recreated.
    var name by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("") }
    // Per-member share text keyed by user id, entered as fractions as in the project editor.
    val shares = remember { mutableStateMapOf<String, String>() }
    // The project waiting for confirmation; while it is non-null, the dialog at the end of the
    // pane is shown.
    var pendingDelete by remember { mutableStateOf<ProjectSummary?>(null) }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item {
                Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Nouveau projet", style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(name, { name = it }, label = { Text("Nom") }, singleLine = true)
                    MoneyField("Montant à atteindre", target, { target = it })
                    Text("Répartition (doit totaliser 1.0)")
                    // One share field for each member; a member with no entry shows an empty
                    // field.
                    state.members.forEach { m ->
                        OutlinedTextField(
                            shares[m.userId] ?: "", { shares[m.userId] = it },
                            label = { Text("Part de ${m.displayName}") }, singleLine = true,
                        )
                    }
                    // Shows the model's error text, if any, just above the button.
                    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Disabled while loading, which blocks repeated taps. The name is trimmed and
                    // an unparsable target becomes 0.0. Members whose share text is blank or not a
                    // number are left out. For example, with two members whose shares are "0.5"
                    // and "", the list is just one pair. The rule that shares must total 1.0 is
                    // not checked here.
                    Button(
                        onClick = {
                            val list = state.members.mapNotNull { m -> shares[m.userId]?.toDoubleOrNull()?.let { m.userId to it } }
                            vm.create(name.trim(), target.toDoubleOrNull() ?: 0.0, null, list)
                        },
                        enabled = !state.isLoading,
                    ) { Text("Créer le projet") }
                }
            }
            // Keyed by project id, so each row keeps its own swipe state when the list changes.
            items(state.projects, key = { it.project.id }) { s ->
                SwipeToDeleteBox(onDelete = { pendingDelete = s }) {
                    // Tapping a row opens that project's editor; the subtitle shows the
                    // accumulated amount against the target, both to two decimals.
                    ParityListRow(
                        onClick = { onEditProject(s.project.id) },
                        title = { Text(s.project.name) },
                        subtitle = { Text("${s.accumulated.format2()} $ sur ${s.project.targetAmount.format2()} $") },
                    )
                }
                // A divider follows every project, including the last one.
                HorizontalDivider()
            }
        }
        // Drawn after the list in the same Box, so it lies on top of the list.
        LoadingOverlay(state.isLoading)
    }

    // Confirming deletes by both project id and category id and then clears the pending project;
    // dismissing only clears it.
    pendingDelete?.let { s ->
        ConfirmDeleteDialog(
            title = "Supprimer le projet ?",
            message = "Cette action est irréversible. Les contributions associées seront supprimées.",
            onConfirm = { vm.delete(s.project.id, s.project.categoryId); pendingDelete = null },
            onDismiss = { pendingDelete = null },
        )
    }
}
