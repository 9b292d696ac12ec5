/*
 * Renders an edit form for one category: its name, monthly budget, group, per-member share split
 * and an optional common monthly goal, plus a delete flow that can move the category's
 * transactions elsewhere. The view model, built from AppGraph dependencies, publishes a state that
 * the screen reads. The screen sends its edits back through save, delete, selectGroup and
 * createGroup. Local field values are copied from the first loaded state only, and flags guard
 * this so later emissions never overwrite what the user typed. When state.done turns true, the
 * screen calls onBack.
 */
package com.dorleren.ui.categories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.DropdownField
import com.dorleren.ui.common.rememberAutofocusRequester
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.format2
import com.dorleren.ui.di.AppGraph

@Composable
fun EditCategoryScreen(categoryId: String, onBack: () -> Unit) {
    // The initializer lambda runs only when no instance exists for this owner, so recompositions
    // reuse the same view model and its state.
    val vm: EditCategoryViewModel = viewModel {
        EditCategoryViewModel(
            categoryId = categoryId,
            getCategories = AppGraph.getCategories,
            getSplits = AppGraph.categoryRepositoryRef::getSplits,
            updateCategory = AppGraph.updateCategory,
            deleteCategory = AppGraph.deleteCategory,
            getTransactions = AppGraph.getTransactions,
            getCategoryGroups = AppGraph.getCategoryGroups,
            createCategoryGroup = AppGraph.createCategoryGroup,
            setCategoryGroup = AppGraph.setCategoryGroup,
            session = AppGraph.session,
            getCommonCategoryGoals = AppGraph.getCommonCategoryGoals,
            setCommonCategoryGoal = AppGraph.setCommonCategoryGoal,
            deleteCommonCategoryGoal = AppGraph.deleteCommonCategoryGoal,
        )
    }
    val state by vm.state.collectAsStateValue()
    // Keyed on done, so the effect reruns each time done changes and navigates back only when it
    // becomes true.
    LaunchedEffect(state.done) { if (state.done) onBack() }

    var name by remember { mutableStateOf("") }
    var budget by remember { mutableStateOf("") }
    // Holds an integer share for each string key, changed in place by the seeding helpers and
    // MemberSplitEditor. memberSplitValid and splitFractions read it.
    val shares = remember { mutableStateMapOf<String, Int>() }
    val focus = rememberAutofocusRequester()
    var seeded by remember { mutableStateOf(false) }
    // Reruns whenever category or existingSplits changes, but the seeded flag lets only the first
    // run with a non-null category fill the fields. Splits that arrive after that first run are
    // not applied.
    LaunchedEffect(state.category, state.existingSplits) {
        if (!seeded) state.category?.let {
            name = it.name
            // Plain string template of the stored number, so a budget of 250.0 shows as "250.0".
            budget = "${it.monthlyBudget}"
            seedSplitFromExisting(state.members, shares, state.existingSplits)
            seeded = true
        }
    }
    // Objectif mensuel commun.
    var goalAmount by remember { mutableStateOf("") }
    var goalDueDay by remember { mutableStateOf("1") }
    var goalHasSeed by remember { mutableStateOf(false) }
    // Seeds the goal fields once, from the first non-null goal. With no goal, the amount stays
    // empty and the due day stays "1".
    LaunchedEffect(state.goal) {
        if (!goalHasSeed) state.goal?.let { g ->
            goalAmount = g.targetAmount.format2()
            goalDueDay = "${g.dueDay}"
            goalHasSeed = true
        }
    }
    var showDelete by remember { mutableStateOf(false) }
    var reassignTo by remember { mutableStateOf<String?>(null) }
    var reassignMenuOpen by remember { mutableStateOf(false) }
    var showNewGroupDialog by remember { mutableStateOf(false) }
    var newGroupName by remember { mutableStateOf("") }

    if (showDelete) {
        // inUse means transactions still point at this category. noTarget means they do and no
        // other category exists to receive them.
        val inUse = state.usageCount > 0
        val noTarget = inUse && state.otherCategories.isEmpty()
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = { Text(EDIT_DELETE_CONFIRM_TITLE) },
            text = {
                when {
                    // In the noTarget case, confirmButton renders nothing, so the dialog offers
                    // only cancel.
                    noTarget -> Text(
                        "Cette catégorie est utilisée par ${state.usageCount} transaction(s). " +
                            "Créez d'abord une autre catégorie pour y déplacer les transactions."
                    )
                    inUse -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${state.usageCount} transaction(s) utilisent cette catégorie. Réassigner vers :")
                        OutlinedButton(onClick = { reassignMenuOpen = true }) {
                            // Shows the chosen category's name. If reassignTo is null or matches
                            // no entry in otherCategories, it shows the placeholder.
                            Text(state.otherCategories.firstOrNull { it.id == reassignTo }?.name ?: "Choisir…")
                        }
                        DropdownMenu(
                            expanded = reassignMenuOpen,
                            onDismissRequest = { reassignMenuOpen = false },
                        ) {
                            state.otherCategories.forEach { cat ->
                                DropdownMenuItem(
                                    text = { Text(cat.name) },
                                    onClick = { reassignTo = cat.id; reassignMenuOpen = false },
                                )
                            }
                        }
                    }
                    else -> Text("Cette action est définitive.")
                }
            },
            confirmButton = {
                if (!noTarget) {
                    // Enabled when the category is unused or a target has been picked. An unused
                    // category is deleted with reassignTo still null, unless a target was picked
                    // earlier, because reassignTo is kept after the dialog closes.
                    TextButton(
                        enabled = !inUse || reassignTo != null,
                        onClick = { vm.delete(reassignTo); showDelete = false },
                    ) { Text("Supprimer") }
                }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("Annuler") } },
        )
    }

    // Both the keyboard Done action and the confirm button skip blank names and send the trimmed
    // name, so "  Maison " is created as "Maison".
    if (showNewGroupDialog) {
        // This is remembered inside the if block, so a new requester is created each time the
        // dialog opens.
        val newGroupFocus = rememberAutofocusRequester()
        AlertDialog(
            onDismissRequest = { showNewGroupDialog = false },
            title = { Text(EDIT_NEW_GROUP_DIALOG_TITLE) },
            text = {
                OutlinedTextField(
                    value = newGroupName,
                    onValueChange = { newGroupName = it },
                    label = { Text(EDIT_FIELD_GROUP_NAME) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (newGroupName.isNotBlank()) { vm.createGroup(newGroupName.trim()); showNewGroupDialog = false }
                    }),
                    modifier = Modifier.focusRequester(newGroupFocus),
                )
            },
            confirmButton = {
                TextButton(
                    enabled = newGroupName.isNotBlank(),
                    onClick = { vm.createGroup(newGroupName.trim()); showNewGroupDialog = false },
                ) { Text(EDIT_BTN_CREATE) }
            },
            dismissButton = { TextButton(onClick = { showNewGroupDialog = false }) { Text("Annuler") } },
        )
    }

    Box(Modifier.fillMaxSize()) {
        Scaffold { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = name, onValueChange = { name = it }, label = { Text(EDIT_FIELD_NAME) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    modifier = Modifier.focusRequester(focus),
                )
                MoneyField("Budget mensuel", budget, onTextChange = { budget = it }, title = "Budget mensuel")
                // The empty-string key stands for no group. selectedGroupId null maps to "", and
                // onSelect maps "" back to null through ifEmpty.
                val groupOptions = listOf("" to "Aucun") + state.groups.map { it.id to it.name }
                DropdownField(
                    label = "Groupe",
                    options = groupOptions,
                    selected = state.selectedGroupId ?: "",
                    onSelect = { vm.selectGroup(it.ifEmpty { null }) },
                    onAddNew = { newGroupName = ""; showNewGroupDialog = true },
                    addNewLabel = "+ Nouveau groupe",
                )
                // The redistribute callback overwrites the current shares with an equal split
                // across state.members.
                MemberSplitEditor(
                    members = state.members,
                    shares = shares,
                    onRedistributeEqually = { seedEqualSplit(state.members, shares) },
                )
                Text("Modifier la répartition recalcule les soldes des transactions de cette catégorie.")
                Text("Objectif mensuel (optionnel)", style = MaterialTheme.typography.titleSmall)
                MoneyField("Montant cible", goalAmount, onTextChange = { goalAmount = it }, title = "Montant cible")
                // The due-day picker appears only when the amount parses to a positive number, so
                // "", "0" or "abc" hide it while goalDueDay keeps its value.
                if ((goalAmount.toDoubleOrNull() ?: 0.0) > 0) {
                    val dayOptions = (1..31).map { d -> "$d" to "$d" }
                    DropdownField(
                        label = "Jour d'échéance",
                        options = dayOptions,
                        selected = goalDueDay,
                        onSelect = { goalDueDay = it },
                    )
                }
                state.error?.let { Text(it) }
                // Only loading and the member split gate saving. Name and budget are not checked
                // here.
                val valid = !state.isLoading && memberSplitValid(state.members, shares)
                // An unparsable budget is sent as 0.0. The goal is null unless the amount is
                // positive, so clearing the amount field sends no goal. The due day is parsed and
                // clamped: "x" becomes 1 and 40 would become 31.
                Button(onClick = {
                    val splits = splitFractions(state.members, shares)
                    val amount = goalAmount.toDoubleOrNull()
                    val goal = if (amount != null && amount > 0) CommonGoalDraft(
                        amount = amount,
                        dueDay = (goalDueDay.toIntOrNull() ?: 1).coerceIn(1, 31),
                    ) else null
                    vm.save(name.trim(), budget.toDoubleOrNull() ?: 0.0, splits, goal)
                }, enabled = valid) { Text(BTN_SAVE) }
                // Disabled while loading so a delete cannot start during another operation.
                OutlinedButton(onClick = { showDelete = true }, enabled = !state.isLoading) {
                    Text(EDIT_BTN_DELETE, color = MaterialTheme.colorScheme.error)
                }
            }
        }
        // Drawn after the Scaffold in the same Box, so it sits on top of the form while isLoading
        // is true.
        LoadingOverlay(state.isLoading)
    }
}
