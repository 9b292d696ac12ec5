/*
 * Renders the month's budget board from the view model's state, and drives every add, edit, group
 * and rebalance dialog from flags and nullable values remembered in AllocationsScreen. Row
 * callbacks and header taps only write into these shared holders (prevuEdit, groupDialog,
 * collapsed, the add flags). The dialog blocks after the main Box read them on the next
 * recomposition, so a dialog opens when its holder is set and closes when it is reset.
 * buildAllocationsList adds the lazy rows in a fixed order, and PrevuDialog works out how much of
 * a raised prévu "Reste à attribuer" can't cover, asking for fund sources to make up the rest.
 * Money comparisons treat anything within half a cent (0.005) as zero.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorleren.shared.domain.model.PersonalCategoryGroup
import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope
import com.dorleren.shared.domain.usecase.goal.CommonGoalLine
import com.dorleren.shared.domain.usecase.goal.GoalInfo
import com.dorleren.shared.domain.usecase.goal.GoalStatus
import com.dorleren.shared.domain.util.monthKey
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.ReloadOnResume
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.format2
import com.dorleren.ui.common.frenchMonthLabel
import com.dorleren.ui.common.rememberAutofocusRequester
import com.dorleren.ui.di.AppGraph

/**
 * The month's budget board: "Reste à attribuer", the common share, the category groups, the
 * installments, projects and credit cards, with the dialogs that assign and move money.
 */
@Composable
fun AllocationsScreen(
    onEditCategory: (String) -> Unit,
    addRequest: Int = 0,
    isActive: Boolean = true,
    vm: AllocationsViewModel = viewModel {
        // viewModel only runs this factory when the current ViewModelStoreOwner has no
        // AllocationsViewModel yet, so these AppGraph dependencies are read once per owner, not on
        // every recomposition.
        AllocationsViewModel(
            AppGraph.getBudgetOverview, AppGraph.setCategoryAllocation, AppGraph.applyAllocationDeltas,
            AppGraph.setProjectAllocation, AppGraph.getCommonSpent, AppGraph.getCommonGoalTarget,
            AppGraph.setCommonBudgetAllocation, AppGraph.fundCommonWithSources, AppGraph.createPersonalCategory,
            AppGraph.updatePersonalCategory, AppGraph.getPersonalCategoryGroups, AppGraph.updatePersonalCategoryGroup,
            AppGraph.deletePersonalCategoryGroup, AppGraph.createPersonalCategoryGroup, AppGraph.getInstallments,
            AppGraph.createInstallment, AppGraph.session,
        )
    },
) {
    // The State object itself, not its value, is passed on to the lambdas and list builders, so
    // each of them reads the newest value at the moment it runs.
    val state = vm.state.collectAsStateValue()
    ReloadOnResume { vm.load() }
    val lastAdd = remember { mutableIntStateOf(addRequest) }
    val showAddChooser = remember { mutableStateOf(false) }
    // LaunchedEffect restarts its block only when addRequest changes; lastAdd, seeded from the
    // addRequest seen on first composition, and showAddChooser are the state handed to it.
    LaunchedEffect(addRequest, block = AllocationsScreenAddEffect(addRequest, isActive, lastAdd, showAddChooser))
    // Each holder below survives recomposition. The matching dialog further down is in the
    // composition only while its flag is true or its value is non-null.
    val showAddCategory = remember { mutableStateOf(false) }
    val newCategoryName = remember { mutableStateOf("") }
    val newCategoryGroupId = remember { mutableStateOf<String?>(null) }
    val showNewGroupForCategory = remember { mutableStateOf(false) }
    val newGroupNameForCategory = remember { mutableStateOf("") }
    val showAddInstallment = remember { mutableStateOf(false) }
    // Raw text of the instalment form; it is parsed into numbers on each recomposition while that
    // form is shown.
    val name = remember { mutableStateOf("") }
    val monthlyText = remember { mutableStateOf("") }
    val termText = remember { mutableStateOf("") }
    // Fold state keyed by group id, plus "__none__" for the ungrouped section; a missing entry
    // counts as expanded, because readers test for == true.
    val collapsed = remember { mutableStateMapOf<String, Boolean>() }
    val menuOpen = remember { mutableStateOf(false) }
    // A non-null edit opens the Prévu dialog with that edit's values; setting it back to null
    // closes the dialog.
    val prevuEdit = remember { mutableStateOf<PrevuEdit?>(null) }
    val groupDialog = remember { mutableStateOf<PersonalCategoryGroup?>(null) }
    val editName = remember { mutableStateOf("") }
    val deleteGroupTarget = remember { mutableStateOf<PersonalCategoryGroup?>(null) }
    val moveDestId = remember { mutableStateOf<String?>(null) }
    val showRebalance = remember { mutableStateOf(false) }

    // Money that can be moved into an envelope: what other categories still have this month, and
    // what is already set aside in later months.
    val personalFundSources: (String?) -> List<FundSource> = remember(state) {
        { exclude ->
            val s = state.value
            // Keyed on the State object, which stays the same across recompositions, so the lambda
            // is built once and still sees current data. Only strictly positive amounts are
            // offered, and the excluded id keeps an envelope from funding itself. Example: funding
            // A with B at 30 and C at 0 available offers only B, plus any positive later-month
            // amounts.
            s.categories.filter { it.available > 0.0 && it.id != exclude }.map { FundSource(it.id, s.month, it.name, it.available) } +
                s.futureAllocations.filter { it.amount > 0.0 && it.categoryId != exclude }
                    .map { FundSource(it.categoryId, it.month, "${it.categoryName} (${frenchMonthLabel(it.month)})", it.amount) }
        }
    }
    // deficit is the overspent part only: available -25 gives 25, and available 10 gives 0. A
    // negative "Reste à attribuer" is passed as 0, so all of an increase must then come from fund
    // sources. onFund reads the month when it is tapped, not when the edit was built.
    val categoryPrevuEdit: (CategoryEnvelope) -> PrevuEdit = remember(state, vm) {
        { env ->
            PrevuEdit(
                title = "Prévu — ${env.name}",
                initial = env.monthAmount,
                onSave = { vm.setCategoryAmount(env.id, it) },
                carriedIn = env.carriedIn,
                deficit = (-env.available).coerceAtLeast(0.0),
                toAssignAvailable = state.value.toAssign.coerceAtLeast(0.0),
                fundSources = personalFundSources(env.id),
                onFund = { d, legs -> vm.fundWithSources(env.id, state.value.month, d, legs) },
                sourcingEnabled = true,
                goalFillPrevu = env.goal?.quickFillPrevu,
                goalMonthlyContribution = env.goal?.monthlyContribution,
            )
        }
    }

    // The Box stacks the loading overlay over the whole column.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Month navigation is left to the view model; the screen only redraws from the
                // state it publishes.
                IconButton(onClick = vm::goToPreviousMonth) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                }
                // Tapping the month label jumps back to the current month.
                Text(
                    frenchMonthLabel(state.value.month),
                    Modifier.clickable { vm.goToCurrentMonth() }.padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                IconButton(onClick = vm::goToNextMonth) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                }
                // The inner Box anchors the dropdown menu to the overflow icon.
                Box {
                    IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "Menu") }
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) { AllocationsScreenMenuItems(state, collapsed, menuOpen)(this) }
                }
            }
            // Total of the accounts and total already assigned, both formatted to two decimals.
            Text(
                "Comptes : ${format2(state.value.accountsTotal)} $   •   Attribué : ${format2(state.value.totalAllocated)} $",
                Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The -0.005 threshold keeps rounding noise out of the warning: -0.004 stays in
                // the normal colour, while -0.01 turns red and shows the rebalance button.
                val overAssigned = state.value.toAssign < -0.005
                Text(
                    "Reste à attribuer : ${format2(state.value.toAssign)} $",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = if (overAssigned) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
                // More is assigned than the accounts hold: offer to take it back from envelopes.
                if (overAssigned) TextButton(onClick = { showRebalance.value = true }) { Text("Rééquilibrer") }
            }
            // Shown only while the state carries an error message.
            state.value.error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
            // Groups are re-sorted by sortOrder on every recomposition; the list builder relies on
            // this order for its headers.
            val groupsSorted = state.value.groups.sortedBy { it.sortOrder }
            // Installment envelopes get their own list; a group id that no longer exists counts as
            // no group.
            val regular = state.value.categories.filter { it.id !in state.value.installments }
            // Categories with no group land under the "" key; each group's rows are looked up by
            // its own id.
            val byGroup = regular.groupBy { it.groupId.orEmpty() }
            // A null groupId also lands here, since no group id equals null.
            val ungrouped = regular.filter { c -> groupsSorted.none { it.id == c.groupId } }
            LazyColumn(Modifier.fillMaxSize()) {
                buildAllocationsList(groupsSorted, byGroup, collapsed, ungrouped, state, vm, categoryPrevuEdit, prevuEdit, groupDialog, personalFundSources, onEditCategory)
            }
        }
        // Drawn after the column, so it sits on top of it.
        LoadingOverlay(state.value.isLoading)
    }

    // The chooser has no confirm action; each choice button in its body closes the chooser itself
    // and opens its own form.
    if (showAddChooser.value) {
        AlertDialog(
            onDismissRequest = { showAddChooser.value = false },
            title = { Text("Ajouter") },
            text = {
                Column {
                    AddCategoryButton(showAddChooser, newCategoryName, showAddCategory)()
                    AddInstallmentButton(showAddChooser, showAddInstallment)()
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showAddChooser.value = false }) { Text("Annuler") } },
        )
    }
    // The focus requester is created inside the if, so each time the form enters the composition
    // it gets a new one.
    if (showAddCategory.value) {
        val firstFocus = rememberAutofocusRequester()
        AlertDialog(
            onDismissRequest = { showAddCategory.value = false },
            title = { Text("Nouvelle catégorie") },
            text = { AllocationsCategoryFormContent(firstFocus, newCategoryName, state, newCategoryGroupId, showNewGroupForCategory) },
            confirmButton = { AllocationsScreenCategoryConfirm(vm, newCategoryName, newCategoryGroupId, showAddCategory)() },
            dismissButton = { AllocationsScreenCategoryCancel(showAddCategory, newCategoryGroupId)() },
        )
    }
    // This flag is independent of the category form's flag, so both dialogs can be open at once;
    // they share newCategoryGroupId.
    if (showNewGroupForCategory.value) {
        val newGroupFocus = rememberAutofocusRequester()
        AlertDialog(
            onDismissRequest = { showNewGroupForCategory.value = false },
            title = { Text("Nouveau groupe") },
            text = { AllocationsNewGroupNameField(vm, newGroupFocus, newGroupNameForCategory, newCategoryGroupId, showNewGroupForCategory) },
            confirmButton = { AllocationsCreateGroupButton(vm, newGroupNameForCategory, newCategoryGroupId, showNewGroupForCategory) },
            dismissButton = { AllocationsCancelGroupButton(showNewGroupForCategory) },
        )
    }
    if (showAddInstallment.value) {
        val firstFocus = rememberAutofocusRequester()
        val monthly = monthlyText.value.toDoubleOrNull()
        val term = termText.value.toIntOrNull()
        val total = if (monthly != null && term != null) monthly * term else null
        AlertDialog(
            onDismissRequest = { showAddInstallment.value = false },
            title = { Text("Paiement échelonné") },
            text = { AllocationsScreenInstallmentForm(firstFocus, monthly, term, vm, total, name, monthlyText, termText, showAddInstallment)() },
            confirmButton = { SubmitInstallmentButton(monthly, term, vm, name, showAddInstallment)() },
            dismissButton = { CancelInstallmentButton(showAddInstallment)() },
        )
    }
    // Every field comes from the stored edit. Dismissing clears prevuEdit, and the trailing lambda
    // supplies the reference figure shown in the dialog.
    prevuEdit.value?.let { edit ->
        PrevuDialogCall(
            edit.title, edit.initial, edit.onSave, { prevuEdit.value = null }, edit.suggestedAmount, edit.carriedIn,
            edit.deficit, edit.toAssignAvailable, edit.fundSources, edit.onFund, edit.sourcingEnabled,
            edit.goalFillPrevu, edit.goalMonthlyContribution, edit.commonGoalLines,
        ) { v -> RemainingAssignText(edit, state)(v) }()
    }
    // The dialog stays open for as long as groupDialog holds a group; rename and delete both get
    // the holder so they can clear it.
    groupDialog.value?.let { group ->
        // The field starts from the group's current name each time the dialog opens.
        LaunchedEffect(group) { editName.value = group.name }
        AlertDialog(
            onDismissRequest = { groupDialog.value = null },
            title = { Text("Groupe") },
            text = { GroupNameField(editName)() },
            confirmButton = { RenameGroupButton(vm, group, editName, groupDialog)() },
            dismissButton = { GroupDeleteButton(group, state, vm, groupDialog, moveDestId, deleteGroupTarget)() },
        )
    }
    // Every category with this group id is listed, instalment envelopes included, so all of them
    // can be given a destination before the group goes.
    deleteGroupTarget.value?.let { group ->
        val inGroup = state.value.categories.filter { it.groupId == group.id }
        AlertDialog(
            onDismissRequest = { deleteGroupTarget.value = null },
            title = { Text("Supprimer le groupe ?") },
            text = { AllocationsScreenGroupMoveContent(group, inGroup, state, moveDestId)() },
            confirmButton = { ConfirmDeleteButton(vm, group, inGroup, moveDestId, deleteGroupTarget)() },
            dismissButton = { CancelDeleteButton(deleteGroupTarget)() },
        )
    }
    // picked is remembered inside the if, so it is dropped when the dialog closes and starts empty
    // each time it opens.
    if (showRebalance.value) {
        val s = state.value
        val picked = remember { mutableStateListOf<Pair<FundSource, String>>() }
        // What can be taken back: the month's category and project amounts and my common share.
        val sources = s.categories.filter { it.monthAmount > 0.0 }.map { FundSource(it.id, s.month, it.name, it.monthAmount) } +
            s.projects.filter { it.myMonthAmount > 0.0 }.map { FundSource(it.id, s.month, it.name, it.myMonthAmount, SourceKind.PROJECT) } +
            listOfNotNull(FundSource("common", s.month, "Ma part", s.commonAllocated, SourceKind.COMMON_BUDGET).takeIf { !s.isSolo && s.commonAllocated > 0.0 })
        // Unparseable amounts count as 0. Example: "Reste à attribuer" -120 with picks "50" and
        // "40" leaves 30, so the overdraft is not yet covered.
        val remaining = -s.toAssign - picked.sumOf { it.second.toDoubleOrNull() ?: 0.0 }
        val covered = remaining <= 0.005
        // A source disappears from the offer once picked, matched on both id and month, so it
        // can't be picked twice.
        val available = sources.filter { src -> picked.none { it.first.categoryId == src.categoryId && it.first.month == src.month } }
        // Confirm sends every picked row, with amounts that don't parse sent as 0.0, then closes
        // the dialog.
        AlertDialog(
            onDismissRequest = { showRebalance.value = false },
            title = { Text("Rééquilibrer") },
            text = { RebalanceDialogContent(picked, available, covered, remaining) },
            confirmButton = {
                TextButton(onClick = {
                    vm.rebalance(picked.map { RebalanceReduction(it.first.kind, it.first.categoryId, it.first.month, it.second.toDoubleOrNull() ?: 0.0) })
                    showRebalance.value = false
                }) { Text("Rééquilibrer") }
            },
            dismissButton = { TextButton(onClick = { showRebalance.value = false }) { Text("Annuler") } },
        )
    }
}

/** The board's rows: my common share, each group with its envelopes, the ungrouped ones, then the
 *  installments, projects and credit cards. */
internal fun LazyListScope.buildAllocationsList(
    groupsSorted: List<PersonalCategoryGroup>,
    byGroup: Map<String, List<CategoryEnvelope>>,
    collapsed: SnapshotStateMap<String, Boolean>,
    ungrouped: List<CategoryEnvelope>,
    state: State<AllocationsUiState>,
    vm: AllocationsViewModel,
    categoryPrevuEdit: (CategoryEnvelope) -> PrevuEdit,
    prevuEdit: MutableState<PrevuEdit?>,
    groupDialog: MutableState<PersonalCategoryGroup?>,
    personalFundSources: (String?) -> List<FundSource>,
    onEditCategory: (String) -> Unit,
) {
    // The common share row is added only for non-solo budgets. Keys must be unique in a
    // LazyColumn, which is why group headers are prefixed with "group:" while envelope rows use
    // raw category ids.
    if (!state.value.isSolo) item(key = "common") { AllocationsScreenCommonBudgetItem(state, vm, personalFundSources, prevuEdit)(this) }
    groupsSorted.forEachIndexed { i, g ->
        val cats = byGroup[g.id].orEmpty()
        // A group with no entry in the map counts as expanded.
        val isCollapsed = collapsed[g.id] == true
        item(key = "group:${g.id}") { GroupHeaderItem(i, g, isCollapsed, cats, collapsed, groupDialog)(this) }
        if (!isCollapsed) {
            // A folded group adds no rows at all, so its envelopes leave the composition rather
            // than being hidden.
            items(cats.size, key = CategoryEnvelopeKey({ _, e -> e.id }, cats), contentType = CategoryEnvelopeContentType(cats)) { CategoryEnvelopeItem(cats, categoryPrevuEdit, onEditCategory, prevuEdit)(this, it) }
        }
    }
    // The ungrouped section uses the same "__none__" string as its fold key and as its item key.
    val noneCollapsed = collapsed["__none__"] == true
    // The header item is added even when ungrouped is empty; what it draws is left to
    // UngroupedHeaderItem.
    item(key = "__none__") { UngroupedHeaderItem(groupsSorted, noneCollapsed, ungrouped, collapsed)(this) }
    if (!noneCollapsed) {
        items(ungrouped.size, key = BudgetItemKey({ _, e -> e.id }, ungrouped), contentType = BudgetItemContentType(ungrouped)) { UngroupedEnvelopeItem(ungrouped, categoryPrevuEdit, onEditCategory, prevuEdit)(this, it) }
    }
    // Instalment envelopes keep the order of the state's category list, whatever group they belong
    // to.
    val installments = state.value.categories.filter { it.id in state.value.installments }
    // Section titles appear only for non-empty lists; items with a count of 0 add nothing.
    if (installments.isNotEmpty()) item { SectionTitle("Paiements échelonnés") }
    items(installments.size, key = BudgetItemKey({ _, e -> e.id }, installments), contentType = BudgetItemContentType(installments)) { InstallmentEnvelopeItem(installments, categoryPrevuEdit, onEditCategory, state, prevuEdit)(this, it) }
    val projects = state.value.projects
    if (projects.isNotEmpty()) item { SectionTitle("Projets") }
    items(projects.size, key = ProjectEnvelopeKey({ _, p -> p.id }, projects), contentType = ProjectEnvelopeContentType(projects)) { ProjectEnvelopeItem(projects, vm, prevuEdit)(this, it) }
    val cards = state.value.creditCards
    if (cards.isNotEmpty()) item { SectionTitle("Cartes de crédit") }
    items(cards.size, key = CreditCardLineKey({ _, c -> c.id }, cards), contentType = CreditCardLineContentType(cards)) { CreditCardLineItem(cards)(this, it) }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall)
}

/** The Prévu dialog: the amount and its shortcuts, plus the sources that cover what "Reste à
 *  attribuer" can't. */
@Composable
internal fun PrevuDialog(
    title: String,
    initial: Double,
    onSave: (Double) -> Unit,
    onDismiss: () -> Unit,
    suggestedAmount: Double?,
    carriedIn: Double,
    deficit: Double,
    toAssignAvailable: Double,
    fundSources: List<FundSource>,
    onFund: (Double, List<SourceLeg>) -> Unit,
    sourcingEnabled: Boolean,
    goalFillPrevu: Double?,
    goalMonthlyContribution: Double?,
    commonGoalLines: List<CommonGoalLine>,
    reference: @Composable (Double) -> Unit,
) {
    // Keyed on title and initial, so the field and the picks reset when the dialog opens for
    // another envelope or the saved amount changes, and survive ordinary recompositions otherwise.
    val text = remember(title, initial) { mutableStateOf(format2(initial)) }
    val picked = remember(title, initial) { mutableStateListOf<Pair<FundSource, String>>() }
    // Unparseable or cleared text counts as 0.0, so an emptied field reads as lowering the prévu
    // to zero.
    val entered = text.value.toDoubleOrNull() ?: 0.0
    val targetDelta = entered - initial
    // The part of the increase that "Reste à attribuer" can't cover.
    val shortfall = targetDelta - toAssignAvailable
    // Example: initial 100, entered 250 and 80 left to assign give a delta of 150 and a shortfall
    // of 70, so sources are asked for. Lowering the amount makes the shortfall negative, and no
    // sourcing is needed.
    val needsSourcing = sourcingEnabled && shortfall > 0.005
    // Continuing the example, picks totalling 50 leave 20, so covered stays false until 20 more is
    // picked.
    val remaining = shortfall - picked.sumOf { it.second.toDoubleOrNull() ?: 0.0 }
    val covered = remaining <= 0.005
    // Sources already picked, matched on id and month, are hidden from the remaining choices.
    val available = fundSources.filter { src -> picked.none { it.first.categoryId == src.categoryId && it.first.month == src.month } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            PrevuDialogContent(
                text, reference, suggestedAmount, goalFillPrevu, initial, commonGoalLines, goalMonthlyContribution,
                deficit, carriedIn, needsSourcing, shortfall, picked, available, covered, remaining,
            )
        },
        confirmButton = { PrevuConfirmButtons(needsSourcing, { onSave(it); onDismiss() }, entered, { d, legs -> onFund(d, legs); onDismiss() }, targetDelta, covered, picked)() },
        dismissButton = { PrevuDismissButton(onDismiss)() },
    )
}

/** One leg per picked source whose amount parses to more than zero. */
internal fun buildLegs(picked: List<Pair<FundSource, String>>): List<SourceLeg> =
    picked.mapNotNull { (src, amount) -> amount.toDoubleOrNull()?.takeIf { it > 0.0 }?.let { SourceLeg(src.categoryId, src.month, it) } }

/** Creates the installment plan when the form is complete (the keyboard's Done skips the button's
 *  enabled check), then closes the form. */
internal fun submitInstallment(monthly: Double?, term: Int?, vm: AllocationsViewModel, name: MutableState<String>, showAddInstallment: MutableState<Boolean>) {
    // The same checks repeat here because the keyboard's Done action can call this with an
    // incomplete form. Example: monthly 0 or a blank name returns at once and leaves the form
    // open.
    if (name.value.isBlank() || monthly == null || monthly <= 0.0 || term == null || term <= 0) return
    vm.createInstallment(name.value.trim(), monthly, term)
    // The form closes only after the create request has been handed to the view model.
    showAddInstallment.value = false
}

/** One envelope line: name, two figures, the month's prévu. Tap edits the prévu, long press the
 *  category. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BudgetRow(
    label: String,
    value1: String,
    value2: String,
    monthAmount: Double,
    colorByMonthAmount: Color,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // When onLongClick is null, combinedClickable handles no long press, and a tap only runs
    // onClick.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The three figures use fixed-width right-aligned cells, so columns line up across rows;
        // only the second gets a colour chosen by the caller.
        Figure(value1, MaterialTheme.colorScheme.onSurfaceVariant)
        Figure(value2, colorByMonthAmount)
        Figure(format2(monthAmount), MaterialTheme.colorScheme.onSurface)
    }
}

@Composable
private fun Figure(text: String, color: Color) {
    // The fixed 76 dp width keeps figures of different lengths aligned in one column.
    Text(text, Modifier.width(76.dp), color = color, textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
}

/** A section header with its totals; tap folds it, the pencil edits the group. */
@Composable
internal fun GroupHeaderRow(
    name: String,
    isCollapsed: Boolean,
    spent: Double,
    available: Double,
    monthAmount: Double,
    onToggle: () -> Unit,
    onEdit: (() -> Unit)?,
) {
    // A tap anywhere on the row folds or unfolds the group; the pencil button handles its own tap,
    // so editing does not also fold.
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onToggle)
            .padding(start = 8.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Right arrow while folded, down arrow while expanded.
        Icon(if (isCollapsed) Icons.AutoMirrored.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowDown, contentDescription = null)
        Text(name, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        // With no onEdit the pencil is not drawn, and the row can only be folded.
        if (onEdit != null) IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "Modifier $name") }
        Figure(format2(spent), MaterialTheme.colorScheme.onSurfaceVariant)
        // Zero counts as green; only a negative available turns red.
        Figure(format2(available), if (available < 0) RED else GREEN)
        Figure(format2(monthAmount), MaterialTheme.colorScheme.onSurface)
    }
}

/** Progress of a category goal, with its target and due day or date. */
@Composable
internal fun GoalBar(g: GoalInfo) {
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp)) {
        // Red only for GoalStatus.BEHIND; every other status is green.
        LinearProgressIndicator(progress = { g.progress.toFloat() }, Modifier.fillMaxWidth(), color = if (g.status == GoalStatus.BEHIND) RED else GREEN)
        // A due day wins over a target date; with neither, nothing is appended. Example: dueDay 15
        // gives " · le 15".
        val due = g.dueDay?.let { " · le $it" } ?: g.targetDate?.let { " · ${frenchMonthLabel(monthKey(it))}" } ?: ""
        Text("Objectif : ${format2(g.current)} / ${format2(g.target)} $" + due, style = MaterialTheme.typography.labelSmall)
    }
}

/** "Ma part" against my common goal; late once its due day has passed in the current month. */
@Composable
internal fun CommonGoalBar(allocated: Double, goalTarget: Double, goalDueDay: Int?, isCurrentMonth: Boolean, dayOfMonth: Int) {
    // Nothing is drawn for a zero or negative target, which also keeps the ratio below from
    // dividing by zero.
    if (goalTarget <= 0.0) return
    // Example: current month, due day 10, today the 12th, 80 of 100 assigned gives late. On the
    // due day itself it is not late yet, and within half a cent of the target counts as met.
    val late = isCurrentMonth && goalDueDay != null && dayOfMonth > goalDueDay && allocated < goalTarget - 0.005
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp)) {
        // The ratio is clamped, so 150 of 100 fills the bar to 1.0 and a negative amount shows an
        // empty bar.
        LinearProgressIndicator(progress = { (allocated / goalTarget).coerceIn(0.0, 1.0).toFloat() }, Modifier.fillMaxWidth(), color = if (late) RED else GREEN)
        Text(
            "Objectif commun : ${format2(allocated)} / ${format2(goalTarget)} $" + (goalDueDay?.let { " · le $it" } ?: ""),
            style = MaterialTheme.typography.labelSmall,
            color = if (late) RED else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A credit card and what remains to pay on it. */
@Composable
internal fun CreditCardRow(name: String, toPay: Double) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // Anything above half a cent shows red; 0.004 or less shows green as paid.
        Text("À payer : ${format2(toPay)} $", color = if (toPay > 0.005) RED else GREEN)
    }
}
