/*
 * A Compose form that turns local UI state into a Tracker and hands it to TrackerController to
 * create, update or delete. Every field is seeded once, through remember, from the edited tracker
 * or from defaults. Kind and schedule mode are kept as enum-name strings and are converted to
 * enums only on save, where an unknown name falls back to CHECK or SLOTS. Save checks the name at
 * once, then in a coroutine builds the Tracker, checks the unit for MEASURE, calls upsert and then
 * onSaved. Delete follows the same pattern: while the call runs, the saving flag disables the
 * action buttons, and a failure writes to error and re-enables them.
 */
package com.dorleren.android

import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dorleren.shared.domain.trackers.SchedDays
import com.dorleren.shared.domain.trackers.SchedMode
import com.dorleren.shared.domain.trackers.Slot
import com.dorleren.shared.domain.trackers.Tracker
import com.dorleren.shared.domain.trackers.TrackerKind
import com.dorleren.shared.trackers.TrackerController
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Chips are keyed by position, not by letter, so the two "M" entries stay distinct days.
 */
private val JOURS = listOf("D", "L", "M", "M", "J", "V", "S") // 0=D … 6=S

/**
 * Formulaire tout-en-un : créer un suivi ou éditer / supprimer l'un existant.
 */
@Composable
fun TrackerEditPanel(
  controller: TrackerController,
  target: TrackerTarget,
  onSaved: () -> Unit,
  onClose: () -> Unit,
) {
  // Null when creating. On save, the existing id, userId, anchorDate, sortOrder and decimals are
  // carried over.
  val editing = (target as? TrackerTarget.Existing)?.tracker
  // TimePickerDialog is a platform dialog rather than a composable, so it needs this Android
  // Context.
  val context = LocalContext.current
  // Saves and deletes run in this scope, which is tied to the panel's composition.
  val scope = rememberCoroutineScope()

  // État de formulaire, initialisé une fois depuis le suivi édité.
  var name by remember { mutableStateOf(editing?.name ?: "") }
  // Input is cut to two UTF-16 chars, so one emoji outside the basic plane fills it. A blank value
  // is saved as "✅".
  var emoji by remember { mutableStateOf(editing?.emoji ?: "") }
  // Holds a TrackerKind name. Only CHECK, EVENT and MEASURE can be chosen in the segmented row
  // below.
  var kind by remember { mutableStateOf(editing?.kind?.name ?: "CHECK") }
  // The state object itself is kept because schedSegments receives it. The delegate on the next
  // line reads the same state, so a choice made there recomposes the when(mode) below.
  val modeState = remember { mutableStateOf(editing?.schedMode?.name ?: "SLOTS") }
  var mode by modeState
  // True for a new tracker and for any schedDays that is not Weekdays, e.g. Daily.
  var allDays by remember { mutableStateOf(editing?.schedDays !is SchedDays.Weekdays) }
  // Filled only from a Weekdays schedule, so turning allDays off on a daily tracker starts with no
  // day checked. An empty selection is saved as Weekdays(emptySet()).
  val days = remember { mutableStateListOf<Int>().apply {
    (editing?.schedDays as? SchedDays.Weekdays)?.days?.let { addAll(it) }
  } }
  // A new tracker starts with one "matin" slot at 08:00. An existing tracker whose slots list is
  // empty keeps an empty list, because map on an empty list does not return null.
  val slots = remember { mutableStateListOf<Pair<String, LocalTime>>().apply {
    addAll(editing?.slots?.map { it.label to it.time }
      ?: listOf("matin" to LocalTime(8, 0)))
  } }
  // Kept as text so the field can be empty while typing. It is parsed only on save.
  var countStr by remember { mutableStateOf(editing?.countTarget?.toString() ?: "6") }
  var intervalStr by remember { mutableStateOf(editing?.intervalHours?.toString() ?: "6") }
  // Any existing scaleMax turns the switch on, and save always writes 10 or null.
  var scaleOn by remember { mutableStateOf(editing?.scaleMax != null) }
  var unit by remember { mutableStateOf(editing?.unit ?: "") }

  // Disables Create/Save and Delete and shows the spinner. It is reset only on a failure path.
  var saving by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(
      if (editing == null) "Nouveau suivi" else "Modifier le suivi",
      style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
    )

    // Émoji + nom
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
      OutlinedTextField(emoji, { emoji = it.take(2) }, modifier = Modifier.width(96.dp),
        label = { Text("Emoji") }, singleLine = true)
      OutlinedTextField(name, { name = it }, modifier = Modifier.weight(1f),
        label = { Text("Nom") }, singleLine = true)
    }

    // Type
    Text("Type", style = MaterialTheme.typography.labelLarge)
    // itemShape(i, 3) gives the first and last buttons their rounded outer corners.
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
      listOf("CHECK" to "À cocher", "EVENT" to "Événement", "MEASURE" to "Mesure")
        .forEachIndexed { i, (v, label) ->
          SegmentedButton(selected = kind == v, onClick = { kind = v },
            shape = SegmentedButtonDefaults.itemShape(i, 3),
            label = { Text(label, style = MaterialTheme.typography.labelSmall) })
        }
    }
    // Only the chosen kind's inputs are shown, but unit, scaleOn and slots stay in state and are
    // written on save whatever the kind.
    when (kind) {
      "MEASURE" -> OutlinedTextField(unit, { unit = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text("Unité (km, g, min… — 1 à 5 lettres)") }, singleLine = true)
      "EVENT" -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically) {
        Text("À noter sur 0–10")
        Switch(scaleOn, { scaleOn = it })
      }
      "CHECK" -> {
        Text("Quand", style = MaterialTheme.typography.labelLarge)
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
          schedSegments(modeState)
        }
        // Tous les jours / certains jours
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
          Text("Tous les jours")
          Switch(allDays, { allDays = it })
        }
        if (!allDays) {
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp),
              verticalAlignment = Alignment.Top) {
            // A chip adds its index only when it is absent, so the list never holds the same day
            // twice.
            JOURS.forEachIndexed { i, j ->
              FilterChip(selected = days.contains(i),
                onClick = { if (days.contains(i)) days.remove(i) else days.add(i) },
                label = { Text(j) }, modifier = Modifier.weight(1f))
            }
          }
        }
        // Paramètres selon le mode
        when (mode) {
          "SLOTS" -> {
            Text("Créneaux", style = MaterialTheme.typography.labelLarge)
            // lbl and t are captured at composition. Editing the name keeps t, and the time picker
            // writes back the lbl it captured.
            slots.forEachIndexed { i, (lbl, t) ->
              Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                  verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(lbl, { slots[i] = it to t }, modifier = Modifier.weight(1f),
                  label = { Text("Nom (« matin »…)") }, singleLine = true)
                // The last argument true selects the 24-hour picker. Its initial time is the
                // slot's current time.
                OutlinedButton(onClick = {
                  TimePickerDialog(context, { _, h, m -> slots[i] = lbl to LocalTime(h, m) },
                    t.hour, t.minute, true).show()
                }) { Text("%02d:%02d".format(t.hour, t.minute)) }
                // Removing a row shifts later indices. The rows are rebuilt on the next
                // recomposition, so their captured i values are refreshed.
                TextButton(onClick = { slots.removeAt(i) }) { Text("Suppr.") }
              }
            }
            // New rows start blank at 12:00. If the label is still blank at save time, the row is
            // dropped.
            TextButton(onClick = { slots.add("" to LocalTime(12, 0)) }) { Text("+ Créneau") }
          }
          "COUNT" -> OutlinedTextField(countStr,
            { countStr = it.filter(Char::isDigit).take(2) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Objectif / jour") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true)
          "INTERVAL" -> OutlinedTextField(intervalStr,
            { intervalStr = it.filter(Char::isDigit).take(2) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Rappel tous les (heures)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true)
        }
      }
    }

    // Shows the empty-name message, the unit message and any upsert or delete failure.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Spacer(Modifier.height(4.dp))

    Button(
      onClick = {
        if (name.trim().isEmpty()) { error = "Donne un nom au suivi."; return@Button }
        saving = true; error = null
        scope.launch {
          // New trackers get an empty id, which upsert creates. Blank slot rows are dropped.
          // countTarget and intervalHours accept only 1–99 from the two-digit fields; empty or
          // "0" falls back to 6. Kinds other than CHECK are saved with no schedule mode.
          val proposed = Tracker(
            id = editing?.id ?: "",
            userId = editing?.userId ?: "",
            name = name.trim(),
            emoji = emoji.trim().ifEmpty { "✅" },
            kind = runCatching { TrackerKind.valueOf(kind) }.getOrDefault(TrackerKind.CHECK),
            scaleMax = if (scaleOn) 10 else null,
            isActive = true,
            anchorDate = editing?.anchorDate ?: Clock.System.todayIn(TimeZone.currentSystemDefault()),
            unit = unit.trim(),
            schedMode = if (kind == "CHECK") runCatching { SchedMode.valueOf(mode) }.getOrDefault(SchedMode.SLOTS)
              else null,
            schedDays = if (allDays) SchedDays.Daily else SchedDays.Weekdays(days.toSet()),
            slots = slots.mapNotNull { (lbl, t) ->
              if (lbl.trim().isEmpty()) null else Slot(lbl.trim(), t)
            },
            countTarget = countStr.toIntOrNull()?.takeIf { it > 0 } ?: 6,
            intervalHours = intervalStr.toIntOrNull()?.takeIf { it > 0 } ?: 6,
            sortOrder = editing?.sortOrder ?: 0,
            decimals = editing?.decimals,
          )
          // The unit is checked only for MEASURE, after the Tracker is built, and a failure
          // returns before upsert is reached.
          if (proposed.kind == TrackerKind.MEASURE &&
            !TrackerMath.isValidUnit(proposed.unit.orEmpty().trim())) {
            error = "L'unité doit faire 1 à 5 lettres (km, g, min…)."
            saving = false
            return@launch
          }
          // On success saving stays true, so the buttons remain disabled until onSaved's caller
          // changes the screen.
          try {
            controller.upsert(proposed)
            onSaved()
          } catch (e: Exception) {
            // An exception without a message gets this fixed text, so a failure is always visible.
            error = e.message ?: "Échec de l'enregistrement"
            saving = false
          }
        }
      },
      modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !saving,
    ) { Text(if (editing == null) "Créer" else "Enregistrer") }

    // Only an existing tracker can be deleted. There is no confirmation step, and deleting shares
    // the saving flag with save.
    if (editing != null) {
      TextButton(
        onClick = {
          saving = true
          scope.launch {
            // Here error takes e.message directly, so a failure with no message shows no text. The
            // buttons are still re-enabled.
            try { controller.delete(editing.id); onSaved() }
            catch (e: Exception) { error = e.message; saving = false }
          }
        },
        modifier = Modifier.fillMaxWidth(), enabled = !saving,
      ) { Text("Supprimer", color = MaterialTheme.colorScheme.error) }
    }
    // Close ignores saving and stays enabled while an upsert or delete is still running.
    TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Fermer") }

    // The spinner is shown for exactly as long as saving is true.
    if (saving) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
      CircularProgressIndicator()
    }
  }
}
