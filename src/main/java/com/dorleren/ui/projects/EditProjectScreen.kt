/*
 * Lets the user edit an existing project: a view model built from AppGraph loads the project
 * summary and household members, and this screen copies that summary once into local form state.
 * The user changes the name, the target amount, an optional target date and each member's share.
 * Save parses these texts and hands them to the view model, and a confirmation dialog guards
 * delete. When the view model's state reports done, the screen calls onBack.
 */
package com.dorleren.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorleren.shared.domain.model.HouseholdMember
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.formatIsoDate
import com.dorleren.ui.common.rememberAutofocusRequester
import com.dorleren.ui.di.AppGraph

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProjectScreen(projectId: String, onBack: () -> Unit) {
    // The factory lambda runs only when no view model is stored yet for this owner, so the
    // projectId captured at first creation is the one used after recomposition.
    val model: EditProjectViewModel = viewModel {
        EditProjectViewModel(projectId, AppGraph.getProjects, AppGraph.updateProject, AppGraph.deleteProject, AppGraph.session)
    }
    val state by model.state.collectAsStateValue()
    // The effect is keyed on done, so it runs again only when done changes, and onBack fires once
    // done turns true after a save or delete completes.
    LaunchedEffect(state.done) { if (state.done) onBack() }

    var name by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("") }
    var targetDate by remember { mutableStateOf<Long?>(null) } // epoch-millis picked
    // Per-member share text keyed by user id.
    val shares = remember { mutableStateMapOf<String, String>() }
    val firstFocus = rememberAutofocusRequester()
    // Without this flag, every new summary value would overwrite the fields and wipe edits the
    // user has already typed.
    var seeded by remember { mutableStateOf(false) }
    // The effect restarts whenever summary changes, and a null summary leaves seeded false. The
    // first non-null summary therefore does the seeding.
    LaunchedEffect(state.summary) {
        if (!seeded) {
            state.summary?.let { s ->
                name = s.project.name
                target = s.project.targetAmount.toString()
                targetDate = s.project.targetDate
                // Clearing first drops any stale entries before refilling the map from the current
                // splits.
                shares.clear()
                s.splits.forEach { shares[it.userId] = it.sharePercent.toString() }
                seeded = true
            }
        }
    }

    var showDatePicker by remember { mutableStateOf(false) }
    if (showDatePicker) {
        // The picker opens on the current target date, or with no selection when it is null.
        // Confirming assigns selectedDateMillis, which can be null and then clears the date.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = targetDate)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = { targetDate = pickerState.selectedDateMillis; showDatePicker = false }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Annuler") } },
        ) { DatePicker(state = pickerState) }
    }
    // The label is recomputed only when targetDate changes and shows "aucune" when no date is set.
    val dateLabel = remember(targetDate) { targetDate?.let { formatIsoDate(it) } ?: "aucune" }
    var showDelete by remember { mutableStateOf(false) }
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = { TextButton(onClick = { model.delete(); showDelete = false }) { Text("Supprimer") } },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("Annuler") } },
            title = { Text("Supprimer le projet ?") },
            text = { Text("Cette action est irréversible. Les contributions associées seront supprimées.") },
        )
    }

    Box(Modifier.fillMaxSize()) {
        Scaffold { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = name, onValueChange = { name = it }, label = { Text("Nom") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    singleLine = true,
                    modifier = Modifier.focusRequester(firstFocus),
                )
                MoneyField("Montant à atteindre", target, { target = it }, title = "Montant à atteindre")
                Text("Date cible: $dateLabel")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { showDatePicker = true }) { Text("Choisir une date cible") }
                    // The clear button appears only while a date is set.
                    if (targetDate != null) {
                        OutlinedButton(onClick = { targetDate = null }) { Text("Effacer la date") }
                    }
                }

                // Shares are fractions, for example 0.5 and 0.5 for two members. This screen does
                // not check the total itself.
                Text("Répartition (doit totaliser 1.0)")
                state.members.forEach { m: HouseholdMember ->
                    Row(
                        Modifier.padding(0.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(m.displayName)
                        OutlinedTextField(
                            value = shares[m.userId] ?: "", onValueChange = { shares[m.userId] = it },
                            label = { Text("Part") },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                            singleLine = true,
                        )
                    }
                }

                state.error?.let { Text(it) }
                Button(
                    onClick = {
                        val list = state.members.mapNotNull { m -> shares[m.userId]?.toDoubleOrNull()?.let { m.userId to it } }
                        model.save(name.trim(), target.toDoubleOrNull() ?: 0.0, targetDate, list)
                    },
                    enabled = !state.isLoading,
                ) { Text("Enregistrer") }
                // Both actions are disabled while loading, so a save and a delete cannot be
                // started together.
                OutlinedButton(onClick = { showDelete = true }, enabled = !state.isLoading) { Text("Supprimer le projet") }
            }
        }
        // Because it is placed after the Scaffold in the same Box, the overlay draws on top of the
        // form.
        LoadingOverlay(state.isLoading)
    }
}
