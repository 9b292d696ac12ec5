/*
 * Shows the household's common categories grouped under their category groups. The screen also has
 * an add form, dialogs to create or rename a group, and a delete confirmation that can reassign
 * the category's transactions. One CategoriesViewModel supplies the state that drives the form,
 * the list and the loading overlay, and it is told to load again on each resume. Local state holds
 * the form fields, the member shares, the category pending deletion with its reassignment target,
 * and the group dialog's text. A group created from the form comes back through justCreatedGroupId
 * and is cleared after use, so it is applied once.
 */
package com.dorleren.ui.categories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.CategoryGroup
import com.dorleren.shared.domain.model.CategoryType
import com.dorleren.ui.common.DropdownField
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.ReloadOnResume
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.di.AppGraph

/**
 * The household's common categories by group, with a form to add one, group management and a
 * delete that can move the category's transactions to another category.
 */
@Composable
fun CommonCategoriesPane(onEditCategory: (String) -> Unit) {
    // viewModel { } builds the CategoriesViewModel only when the current store owner has none. The
    // AppGraph dependencies are therefore read once per owner, and later recompositions reuse the
    // same instance.
    val vm: CategoriesViewModel = viewModel {
        CategoriesViewModel(
            AppGraph.getCategories, AppGraph.createCategory, AppGraph.deleteCategory, AppGraph.getCategoryGroups,
            AppGraph.updateCategoryGroup, AppGraph.deleteCategoryGroup, AppGraph.createCategoryGroup,
            AppGraph.getCommonCategoryGoalInfo, AppGraph.session,
        )
    }
    // Kept as a State rather than delegated, so the whole State object can be handed to
    // CategoryItemContent; every read goes through state.value.
    val state = vm.state.collectAsStateValue()
    // load runs on each ON_RESUME of the current lifecycle owner, not only on first composition.
    ReloadOnResume { vm.load() }
    // A non-null pendingDelete opens the delete dialog below. reassignTarget is the id picked
    // there, with null meaning no target, and menuOpen drives that dialog's dropdown. They stay
    // MutableState objects so row and menu content can set them.
    val pendingDelete = remember { mutableStateOf<Category?>(null) }
    val reassignTarget = remember { mutableStateOf<String?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var budget by remember { mutableStateOf("") }
    var groupId by remember { mutableStateOf<String?>(null) }
    // A snapshot map, so edits to a share recompose the editor. seedEqualSplit fills it, and
    // splitFractions turns it into the splits sent with create.
    val shares = remember { mutableStateMapOf<String, Int>() }
    // A non-null name shows the group dialog: a new group, or a rename of editingGroup.
    var groupName by remember { mutableStateOf<String?>(null) }
    var editingGroup by remember { mutableStateOf<CategoryGroup?>(null) }
    // Calls seedEqualSplit on first composition and again each time the members list changes.
    LaunchedEffect(state.value.members) { seedEqualSplit(state.value.members, shares) }
    // A group created from the form becomes the form's group.
    LaunchedEffect(state.value.justCreatedGroupId) {
        // Clearing after use sends the key back to null. The same id is then not applied twice,
        // and the effect's run with null does nothing.
        state.value.justCreatedGroupId?.let { groupId = it; vm.clearJustCreatedGroup() }
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item {
                Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Nouvelle catégorie", style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(name, { name = it }, label = { Text(EDIT_FIELD_NAME) }, singleLine = true)
                    MoneyField("Budget mensuel", budget, { budget = it })
                    // The empty id stands for no group: onSelect maps it back to null, and a null
                    // groupId selects it. onAddNew opens the group dialog in create mode by
                    // clearing editingGroup and setting an empty name.
                    DropdownField(
                        label = "Groupe",
                        options = listOf("" to "Aucun") + state.value.groups.map { it.id to it.name },
                        selected = groupId ?: "",
                        onSelect = { groupId = it.ifEmpty { null } },
                        onAddNew = { editingGroup = null; groupName = "" },
                        addNewLabel = "+ Nouveau groupe",
                    )
                    // The third argument reseeds an equal split over the current members.
                    MemberSplitEditor(state.value.members, shares, { seedEqualSplit(state.value.members, shares) })
                    state.value.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Button(
                        onClick = {
                            val splits = splitFractions(state.value.members, shares)
                            vm.create(name.trim(), CategoryType.COMMON, budget.toDoubleOrNull() ?: 0.0, splits, groupId)
                            name = ""
                            budget = ""
                        },
                        enabled = !state.value.isLoading && memberSplitValid(state.value.members, shares),
                    ) { Text("Ajouter la catégorie") }
                }
            }
            // Each group's categories under its header, then those without a (known) group.
            val sections = state.value.groups.map { it to state.value.categories.filter { c -> c.groupId == it.id } } +
                (null to state.value.categories.filter { c -> state.value.groups.none { it.id == c.groupId } })
            // There is one section per group in state order, then a null-group section for
            // categories whose groupId is null or matches no loaded group. Example: groups A and
            // B, with categories in A, in an unknown group C, and in no group, give A, B (empty),
            // then "Sans groupe" holding the last two. Every header shows even when its section is
            // empty.
            for ((group, items) in sections) {
                // Keys are "group-<id>", plus "group-null" for the ungrouped header.
                item(key = "group-${group?.id}") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(group?.name ?: "Sans groupe", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        // Only real groups get rename and delete; the ungrouped section's header
                        // has no actions.
                        if (group != null) {
                            // Setting editingGroup puts the dialog in rename mode, with the
                            // group's current name as starting text.
                            TextButton(onClick = { editingGroup = group; groupName = group.name }) { Text("Renommer") }
                            // Deletes the group at once, with no confirmation.
                            TextButton(onClick = { vm.deleteGroup(group.id) }) { Text(EDIT_BTN_DELETE) }
                        }
                    }
                }
                // The key and content-type lookups take the same list that i indexes.
                // CategoryItemContentType returns null for every in-range row and throws for an
                // out-of-range index.
                items(items.size, key = CategoryItemKey({ _, c -> c.id }, items), contentType = CategoryItemContentType(items)) { i ->
                    CategoryItemContent(items, pendingDelete, reassignTarget, onEditCategory, state)(this, i)
                }
            }
        }
        LoadingOverlay(state.value.isLoading)
    }

    // others is every category except the one being deleted, so it cannot be picked as its own
    // reassignment target.
    pendingDelete.value?.let { category ->
        val others = state.value.categories.filter { it.id != category.id }
        // Confirm calls delete with the category id and the chosen target id, or null if none was
        // picked, then closes the dialog without waiting for the result. Dismissing or tapping
        // outside only closes it.
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text(EDIT_DELETE_CONFIRM_TITLE) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Réassigner ses transactions vers :")
                    Box {
                        OutlinedButton(onClick = { menuOpen.value = true }) {
                            // Shows the chosen target's name, or "(none)" when no target is chosen
                            // or its id is not among others.
                            Text(others.firstOrNull { it.id == reassignTarget.value }?.name ?: "(none)")
                        }
                        DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
                            CommonCategoriesMenuContent(others, reassignTarget, menuOpen)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { vm.delete(category.id, reassignTarget.value); pendingDelete.value = null }) {
                    Text(EDIT_BTN_DELETE)
                }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Annuler") } },
        )
    }

    // A non-null groupName opens this dialog, and editingGroup sets its mode. In rename mode the
    // title is the group's current name and confirm calls renameGroup; otherwise confirm calls
    // createGroup. Confirm stays disabled for blank text and sends the trimmed name.
    groupName?.let { text ->
        AlertDialog(
            onDismissRequest = { groupName = null },
            title = { Text(editingGroup?.name ?: EDIT_NEW_GROUP_DIALOG_TITLE) },
            text = { OutlinedTextField(text, { groupName = it }, label = { Text(EDIT_FIELD_GROUP_NAME) }, singleLine = true) },
            confirmButton = {
                TextButton(
                    enabled = text.isNotBlank(),
                    onClick = {
                        editingGroup?.let { vm.renameGroup(it.id, text.trim()) } ?: vm.createGroup(text.trim())
                        groupName = null
                    },
                ) { Text(if (editingGroup == null) EDIT_BTN_CREATE else BTN_SAVE) }
            },
            dismissButton = { TextButton(onClick = { groupName = null }) { Text("Annuler") } },
        )
    }
}
