/*
 * Shows a form for editing one personal category: its name, its group and an optional goal, with
 * buttons to save or delete it. The view model supplies loaded state. The editable name and goal
 * fields are local Compose state, copied from that state once and then owned by the form. Saving
 * passes the trimmed name and a GoalDraft, or null for no goal, to saveAll. When the view model
 * sets done, the screen calls onBack. The delete and new-group dialogs are toggled by local flags
 * and call the view model directly.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorleren.shared.domain.model.GoalType
import com.dorleren.shared.domain.util.currentMonth
import com.dorleren.shared.domain.util.monthKey
import com.dorleren.ui.common.DateField
import com.dorleren.ui.common.DropdownField
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.format2
import com.dorleren.ui.common.rememberAutofocusRequester
import com.dorleren.ui.di.AppGraph
import kotlinx.datetime.Clock

@Composable
fun EditPersonalCategoryScreen(categoryId: String, onBack: () -> Unit) {
    // The factory lambda runs only when no view model exists yet for this owner, so categoryId and
    // the AppGraph dependencies are captured at first creation.
    val vm: EditPersonalCategoryViewModel = viewModel {
        EditPersonalCategoryViewModel(
            categoryId,
            AppGraph.getPersonalCategories,
            AppGraph.updatePersonalCategory,
            AppGraph.deletePersonalCategory,
            AppGraph.getPersonalCategoryGroups,
            AppGraph.createPersonalCategoryGroup,
            AppGraph.getCategoryGoals,
            AppGraph.setCategoryGoal,
            AppGraph.deleteCategoryGoal,
            AppGraph.getInstallments,
            AppGraph.session,
        )
    }
    val state by vm.state.collectAsStateValue()
    // Keyed on done, so the effect runs again whenever done changes, but it navigates back only
    // when done is true.
    LaunchedEffect(state.done) { if (state.done) onBack() }

    // seeded makes the copy from state.category happen once; without it a later category emission
    // would overwrite text the user has already typed.
    var seeded by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    LaunchedEffect(state.category) {
        if (!seeded && state.category != null) {
            name = state.category?.name ?: ""
            seeded = true
        }
    }

    // The goal fields start with defaults: no type, empty amount, due day "1" and the current
    // instant in epoch milliseconds as target date.
    var goalSeeded by remember { mutableStateOf(false) }
    var goalType by remember { mutableStateOf<GoalType?>(null) }
    var goalAmount by remember { mutableStateOf("") }
    var goalDueDay by remember { mutableStateOf("1") }
    var goalTargetDate by remember { mutableStateOf(Clock.System.now().toEpochMilliseconds()) }
    LaunchedEffect(state.goal) {
        if (!goalSeeded && state.goal != null) {
            goalType = state.goal?.type
            // A goal with a null targetAmount is shown as format2(0.0).
            goalAmount = format2(state.goal?.targetAmount ?: 0.0)
            // dueDay and targetDate replace the defaults only when the goal has them, so a dated
            // goal leaves goalDueDay at "1".
            state.goal?.dueDay?.let { goalDueDay = it.toString() }
            state.goal?.targetDate?.let { goalTargetDate = it }
            goalSeeded = true
        }
    }

    var showDelete by remember { mutableStateOf(false) }
    var showNewGroup by remember { mutableStateOf(false) }
    var newGroupName by remember { mutableStateOf("") }

    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = { TextButton(onClick = { vm.delete(); showDelete = false }) { Text("Supprimer") } },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("Annuler") } },
            title = { Text("Supprimer la catégorie ?") },
            text = { Text("Cette action est irréversible.") },
        )
    }
    if (showNewGroup) {
        // The focus requester is created inside the if, so it exists only while the dialog is
        // shown.
        val newGroupFocus = rememberAutofocusRequester()
        AlertDialog(
            onDismissRequest = { showNewGroup = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.createGroup(newGroupName.trim())
                        showNewGroup = false
                    },
                    enabled = newGroupName.isNotBlank(),
                ) { Text("Créer") }
            },
            dismissButton = {
                TextButton(onClick = { showNewGroup = false }) { Text("Annuler") }
            },
            title = { Text("Nouveau groupe") },
            text = {
                OutlinedTextField(
                    value = newGroupName,
                    onValueChange = { newGroupName = it },
                    modifier = Modifier.focusRequester(newGroupFocus),
                    label = { Text("Nom") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (newGroupName.isNotBlank()) {
                            // The Done key bypasses the confirm button's enabled flag, so the same
                            // blank check is repeated here before creating the group.
                            vm.createGroup(newGroupName.trim())
                            showNewGroup = false
                        }
                    }),
                    singleLine = true,
                )
            },
        )
    }

    val requester = rememberAutofocusRequester()
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Nom") },
                modifier = Modifier.focusRequester(requester),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true,
            )

            // The empty key stands for "no group": onSelect turns "" back into null, and a null
            // selectedGroupId is shown as "".
            val groupOptions = listOf("" to "Aucun") +
                state.groups.map { it.id to it.name }
            // onCreate clears newGroupName before opening the dialog, so the dialog never shows
            // the previous entry.
            DropdownField(
                label = "Groupe",
                options = groupOptions,
                selected = state.selectedGroupId ?: "",
                onSelect = { vm.selectGroup(it.ifEmpty { null }) },
                onCreate = { newGroupName = ""; showNewGroup = true },
                createLabel = "+ Nouveau groupe",
            )

            // Installment categories hide the goal editor. goalType still keeps whatever was
            // seeded, and the Save button still reads it.
            if (!state.isInstallment) {
                Text("Objectif", style = MaterialTheme.typography.titleSmall)
                // Keys are enum names so GoalType.valueOf in onSelect can map them back; the empty
                // key means no goal.
                val typeOptions = listOf(
                    "" to "Sans objectif",
                    GoalType.MONTHLY.name to "Budgétiser ce mois",
                    GoalType.BALANCE.name to "Avoir en dispo",
                    GoalType.TARGET_BY_DATE.name to "Par date",
                )
                DropdownField(
                    label = "Type",
                    options = typeOptions,
                    selected = goalType?.name ?: "",
                    onSelect = { goalType = if (it.isEmpty()) null else GoalType.valueOf(it) },
                )
                if (goalType != null) {
                    MoneyField("Montant cible", goalAmount, { goalAmount = it }, title = "Montant cible")
                    // A dated goal takes a target date; the other types take a due day from 1 to
                    // 31.
                    if (goalType == GoalType.TARGET_BY_DATE) {
                        DateField(goalTargetDate, { goalTargetDate = it })
                    } else {
                        DropdownField(
                            label = "Jour d'échéance",
                            options = (1..31).map { it.toString() to it.toString() },
                            selected = goalDueDay,
                            onSelect = { goalDueDay = it },
                        )
                    }
                }
            }

            state.error?.let { Text(it) }
            // A dated goal needs a positive amount and a month not in the past;
            // a recurring goal needs a positive amount and a due day of the month.
            val targetDateOk = goalType != GoalType.TARGET_BY_DATE ||
                ((goalAmount.toDoubleOrNull() ?: 0.0) > 0.0 &&
                    monthKey(goalTargetDate) >= currentMonth())
            // An amount that does not parse counts as 0.0, so "abc" fails the positive-amount test
            // just as "0" does.
            val recurringOk = goalType == GoalType.TARGET_BY_DATE ||
                ((goalAmount.toDoubleOrNull() ?: 0.0) > 0.0 &&
                    (goalDueDay.toIntOrNull() ?: 0) in 1..31)
            // With no goal type, saving is always allowed. For example, MONTHLY with amount "50"
            // and due day "15" passes, but the same goal with amount "0" disables the button.
            val canSave = goalType == null || (targetDateOk && recurringOk)
            Button(
                onClick = {
                    val g = goalType?.let {
                        // Only the field that fits the type is filled and the other is null. The
                        // fallback due day of 1 applies only if the text does not parse, which
                        // canSave already rejects.
                        GoalDraft(
                            type = it,
                            amount = goalAmount.toDoubleOrNull() ?: 0.0,
                            dueDay = if (it == GoalType.TARGET_BY_DATE) null else (goalDueDay.toIntOrNull() ?: 1),
                            targetDate = if (it == GoalType.TARGET_BY_DATE) goalTargetDate else null,
                        )
                    }
                    vm.saveAll(name.trim(), g)
                },
                enabled = !state.isLoading && canSave,
            ) { Text("Enregistrer") }
            // This button only opens the confirmation dialog; vm.delete runs from that dialog's
            // confirm button.
            OutlinedButton(
                onClick = { showDelete = true },
                enabled = !state.isLoading,
            ) { Text("Supprimer") }
        }
        // The overlay is drawn after the Column inside the same Box, so it sits on top of the form
        // while isLoading is true.
        LoadingOverlay(state.isLoading)
    }
}
