/*
 * Renders a scrollable form for a task's name, duration in minutes, cadence, optional pinned
 * weekday and owner. Each value lives in remembered Compose state, seeded from the existing task
 * when one is given. Members for the owner picker are loaded once when the panel enters
 * composition. Save checks the name, builds an EditRequest and calls controller.save; delete calls
 * controller.delete. Both set saving, which disables the buttons and shows a spinner, then call
 * onSaved or show the error message.
 */
package com.dorleren.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dorleren.shared.tasks.TaskController
import com.dorleren.shared.tasks.TaskMember
import kotlinx.coroutines.launch

/**
 * Each entry maps a picker key to a label, a unit and a multiplier. The unit and every pair is
 * what gets saved; the key only identifies the selection in the form, so keys must be unique for
 * the lookup by key below.
 */
private val CADENCES = listOf(
    Cadence("hebdo", "Chaque semaine", "week", 1),
    Cadence("2sem", "Aux 2 semaines", "week", 2),
    Cadence("mois", "Chaque mois", "month", 1),
    Cadence("trim", "Chaque trimestre", "month", 3),
    Cadence("an", "Chaque année", "year", 1),
)

/**
 * The list index, starting at 0 for dimanche, is the weekday number stored in pinnedWeekday.
 */
private val JOURS = listOf("dimanche", "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi")

/**
 * Create or edit a task: a name field, a simple duration, a cadence picker, an optional
 * weekday for weekly tasks, and who the task belongs to.
 */
@Composable
fun TaskEditPanel(
    controller: TaskController,
    target: EditTarget,
    onSaved: () -> Unit,
    onClose: () -> Unit,
) {
    // Null for a new task; the fields below use it to choose between the task's values and
    // defaults.
    val task = (target as? EditTarget.Existing)?.task

    var name by remember { mutableStateOf(task?.name ?: "") }
    // Kept as text so the field can be edited freely; it starts at 15 when there is no task.
    var duration by remember { mutableStateOf((task?.durationMinutes ?: 15).toString()) }
    // Reverse lookup from the stored unit and every to a picker key, so month with every 3 gives
    // "trim". A pair not in CADENCES, or a new task, falls back to "hebdo".
    var cadenceKey by remember {
        mutableStateOf(
            task?.let { t -> CADENCES.firstOrNull { it.unit == t.cadenceUnit && it.every == t.cadenceEvery }?.key } ?: "hebdo",
        )
    }
    var pinnedWeekday by remember { mutableStateOf(task?.pinnedWeekday) }
    var ownerId by remember { mutableStateOf(task?.ownerId) }
    var members by remember { mutableStateOf<List<TaskMember>>(emptyList()) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs once for the panel because its key is Unit. A failing call leaves the list empty, so
    // only the shared option is offered.
    LaunchedEffect(Unit) {
        members = runCatching { controller.members() }.getOrDefault(emptyList())
    }

    // Recomputed on each recomposition from the selected key; keys only ever come from CADENCES,
    // so first finds a match.
    val cadence = CADENCES.first { it.key == cadenceKey }
    // Only the once-a-week cadence qualifies; "2sem" also uses the week unit but every is 2, so it
    // gets no weekday picker.
    val weekly = cadence.unit == "week" && cadence.every == 1

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            if (task == null) "Nouvelle tâche" else "Modifier la tâche",
            style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = name, onValueChange = { name = it }, singleLine = true,
            label = { Text("Ce qu'il y a à faire") },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = duration,
            onValueChange = { v -> duration = v.filter(Char::isDigit).take(4) },
            singleLine = true,
            label = { Text("Combien de temps ça prend (en minutes)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))

        DropdownField(
            label = "Cadence",
            options = CADENCES.map { it.key to it.label },
            selected = cadenceKey,
            onSelect = { cadenceKey = it },
        )
        Spacer(Modifier.height(8.dp))

        // A weekly task can be pinned to a single weekday; "N'importe quand" leaves it a flexible week.
        if (weekly) {
            // Option keys are "" for no pin and "0" to "6" for JOURS indices. Picking "Le lundi"
            // stores 1, and the empty key maps back to null.
            DropdownField(
                label = "Un jour précis ?",
                options = listOf("" to "N'importe quand dans la semaine") +
                    JOURS.mapIndexed { i, j -> i.toString() to "Le $j" },
                selected = pinnedWeekday?.toString() ?: "",
                onSelect = { pinnedWeekday = it.ifEmpty { null }?.toInt() },
            )
            Spacer(Modifier.height(8.dp))
        }

        // The empty key stands for a shared task and becomes a null ownerId; other keys are member
        // user ids.
        DropdownField(
            label = "À qui",
            options = listOf("" to "Tâche commune") + members.map { it.userId to it.displayName },
            selected = ownerId ?: "",
            onSelect = { ownerId = it.ifEmpty { null } },
        )

        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(error!!, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))

        // The check uses the trimmed name, but the request sends the name as typed.
        Button(
            onClick = {
                if (name.trim().isEmpty()) {
                    error = "Donne un nom à la tâche."
                    return@Button
                }
                saving = true; error = null
                scope.launch {
                    // The weekday is dropped unless the cadence is weekly, so a day picked before
                    // switching to a monthly cadence is not saved.
                    val req = EditRequest(
                        name = name, ownerId = ownerId,
                        durationMinutes = duration.toIntOrNull() ?: 15,
                        cadenceUnit = cadence.unit, cadenceEvery = cadence.every,
                        pinnedWeekday = if (weekly) pinnedWeekday else null,
                    )
                    // Passes a null id when there is no task, otherwise that task's id. The
                    // returned Result carries any failure, which fold turns into onSaved or an
                    // error message.
                    val result = controller.save(task?.id, req)
                    saving = false
                    result.fold({ onSaved() }, { error = it.message ?: "Enregistrement impossible." })
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !saving,
        ) { Text(if (task == null) "Ajouter" else "Enregistrer") }

        if (task != null) {
            Spacer(Modifier.height(4.dp))
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        // Wrapped in runCatching so a thrown failure becomes the error message
                        // instead of escaping the coroutine.
                        val result = runCatching { controller.delete(task.id) }
                        saving = false
                        result.fold({ onSaved() }, { error = it.message ?: "Suppression impossible." })
                    }
                },
                modifier = Modifier.fillMaxWidth(), enabled = !saving,
            ) { Text("Supprimer la tâche") }
        }
        TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Fermer") }
        // Shown while a save or delete coroutine is running.
        if (saving) {
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                CircularProgressIndicator()
            }
        }
    }
}

/** A small labelled picker rendered as an exposed dropdown menu. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun DropdownField(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Label of the option whose key equals selected, or blank when none matches, such as an owner
    // id not among the loaded members.
    val shown = options.firstOrNull { it.first == selected }?.second ?: ""
    // expanded is local state: tapping the read-only field toggles it, and a dismiss or a pick
    // closes it.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = shown, onValueChange = {}, readOnly = true,
            label = { Text(label) },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded)
            },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            for ((key, text) in options) {
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { onSelect(key); expanded = false },
                )
            }
        }
    }
}
