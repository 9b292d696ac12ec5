/*
 * Compose screens that either take a money amount and record it, or let the user choose which
 * accounts appear during entry. Entry has two steps driven by one nullable cents value. The keypad
 * builds a MoneyInput and passes its cents up. The details step loads accounts, categories and
 * payees from an EntryController, offers a personal or common scope, and saves. Both modes share
 * the "parity" preferences: "hiddenAccountsCsv" holds comma-joined hidden account ids written by
 * the panel and read by details, and "lastAccountId" is written after a successful save.
 */
package com.dorleren.android

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleren.shared.domain.util.MoneyInput
import com.dorleren.shared.entry.EntryController
import kotlinx.coroutines.launch

/** Flux « Argent » Android : saisie de montant par pavé, puis enregistrement réel. */
@Composable
fun ArgentFlow(showBalances: Boolean = false) {
    // showBalances picks the visibility panel over the entry flow; the two modes share only the
    // preferences file, not any Compose state.
    if (showBalances) ComptesVisiblesPanel() else SaisieFlow()
}

@Composable
private fun SaisieFlow() {
    // Étape 1 = pavé ; étape 2 = compte/destinataire/catégorie + Enregistrer.
    var cents by remember { mutableStateOf<Long?>(null) }
    // Remembered at flow level, so the same controller is reused when the user goes back to the
    // keypad and confirms a new amount.
    val controller = remember { EntryController() }

    // Copied into a local val so the null check smart-casts to Long; a delegated var cannot be
    // smart-cast.
    val current = cents
    // Null means no confirmed amount yet. Cancel, save and system back all reset it to null, and
    // KeypadStep then re-enters composition with a fresh zero input.
    if (current == null) {
        KeypadStep(
            onConfirm = { cents = it },
        )
    } else {
        // Le retour système revient au pavé.
        BackHandler { cents = null }
        // DetailsStep leaves composition whenever cents returns to null, so every confirmed amount
        // reloads all lists and starts from default selections.
        DetailsStep(
            controller = controller,
            cents = current,
            onCancel = { cents = null },
            onSaved = { cents = null },
        )
    }
}

/**
 * Liste des comptes avec un interrupteur par compte (défaut = visible), persistée dans
 * `hiddenAccountsCsv` et relue par l'étape Détails.
 */
@Composable
private fun ComptesVisiblesPanel() {
    val context = LocalContext.current
    // Same file and key names that DetailsStep reads, so toggles here take effect the next time
    // details loads.
    val prefs = remember { context.getSharedPreferences("parity", Context.MODE_PRIVATE) }
    val controller = remember { EntryController() }
    // Each entry is (account id, display name).
    var accounts by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    // Parsed once. Empty segments are dropped, so an empty or missing value gives an empty set
    // (every account visible), and "a,,b" gives {a, b}.
    val hidden = remember {
        mutableStateOf(
            prefs.getString("hiddenAccountsCsv", "")
                .orEmpty()
                .split(",")
                .filter { it.isNotEmpty() }
                .toSet(),
        )
    }

    // Runs once per entry into composition. A throwing accounts() call becomes an empty list, so
    // the user sees "Aucun compte." rather than an error.
    LaunchedEffect(Unit) {
        accounts = runCatching { controller.accounts().map { it.id to it.name } }
            .getOrDefault(emptyList())
        loaded = true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Comptes affichés dans la saisie", style = MaterialTheme.typography.titleSmall)
        // Three cases: still loading, loaded with no accounts (including a failed load), or the
        // switch list.
        if (!loaded) {
            Text("Chargement…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (accounts.isEmpty()) {
            Text("Aucun compte.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // Toggle: remove returns false when the id was visible, so it gets added. With hidden
            // {a}, toggling a gives {} and toggling b gives {a, b}. A new set is assigned instead
            // of mutating the old one, so Compose sees the change, and the CSV is saved with
            // apply.
            accounts.forEach { (id, name) ->
                val toggle = {
                    val next = hidden.value.toMutableSet()
                    if (!next.remove(id)) next.add(id)
                    prefs.edit().putString("hiddenAccountsCsv", next.joinToString(",")).apply()
                    hidden.value = next
                }
                // Both the row click and the switch call the same toggle, so tapping either flips
                // the account exactly once.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { toggle() }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(name)
                    // Checked means visible, that is, the id is absent from the hidden set.
                    Switch(checked = id !in hidden.value, onCheckedChange = { toggle() })
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Décoche un compte pour le masquer de la saisie.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun KeypadStep(onConfirm: (Long) -> Unit) {
    // Each key press replaces input with the MoneyInput returned by pressKey; the reassignment is
    // what triggers recomposition.
    var input by remember { mutableStateOf(MoneyInput()) }
    // Twelve labels split into four rows of three, a phone-style grid with C and ⌫ on either side
    // of 0.
    val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "⌫")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            input.formatted(),
            fontSize = 48.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(24.dp))
        keys.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { key ->
                    OutlinedButton(
                        onClick = { input = pressKey(input, key) },
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp),
                    ) {
                        Text(key, fontSize = 22.sp)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Enabled only when cents is positive, so a zero amount never reaches DetailsStep.
        Button(
            onClick = { onConfirm(input.cents) },
            enabled = input.cents > 0,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) {
            Text("Valider", fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Any label other than C or ⌫ is treated as a digit through toInt, which holds because only labels
 * from keys are passed in.
 */
private fun pressKey(input: MoneyInput, key: String): MoneyInput = when (key) {
    "C" -> input.clear()
    "⌫" -> input.backspace()
    else -> input.press(key.toInt())
}

/** Étape 2 : comptes/catégorie réels + enregistrement. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DetailsStep(
    controller: EntryController,
    cents: Long,
    onCancel: () -> Unit,
    onSaved: () -> Unit,
) {
    // Category and account lists are (id, name) pairs. Payee triples add the payee's last category
    // id, which may be null.
    var accounts by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var categories by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var payees by remember { mutableStateOf<List<Triple<String, String, String?>>>(emptyList()) }
    var commonCategories by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var commonPayees by remember { mutableStateOf<List<Triple<String, String, String?>>>(emptyList()) }
    var accountId by remember { mutableStateOf<String?>(null) }
    var categoryId by remember { mutableStateOf<String?>(null) }
    var payeeId by remember { mutableStateOf<String?>(null) }
    // Decides which category and payee lists are shown and which record call saves the entry.
    var isCommon by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("parity", Context.MODE_PRIVATE) }

    // Every fetch finishes before any state is assigned. If any call throws, all lists stay empty
    // and the error text appears. Loading turns false in both cases.
    LaunchedEffect(Unit) {
        runCatching {
            // On masque les comptes décochés dans le panneau « comptes visibles ».
            val hiddenCsv = prefs.getString("hiddenAccountsCsv", "").orEmpty()
            // Same parsing as the visibility panel, so its empty-segment rules apply here too.
            val hidden = hiddenCsv.split(",").filter { it.isNotEmpty() }.toSet()
            val loadedAccounts = controller.accounts()
                .map { it.id to it.name }
                .filterNot { it.first in hidden }
            val loadedCategories = controller.personalCategories().map { it.id to it.name }
            val loadedPayees = controller.personalPayees().map { Triple(it.id, it.name, it.lastCategoryId) }
            val common = controller.commonCategories().map { it.id to it.name }
            val commonP = controller.commonPayees().map { Triple(it.id, it.name, it.lastCategoryId) }
            accounts = loadedAccounts
            categories = loadedCategories
            payees = loadedPayees
            commonCategories = common
            commonPayees = commonP
            // Dernier compte utilisé, avec repli sur le premier compte disponible.
            val lastAccount = prefs.getString("lastAccountId", null)
            // If lastAccountId is "b" and the visible accounts are [a, b], b is preselected. If b
            // is hidden or gone, a is chosen. With no accounts the value is null, which keeps
            // Enregistrer disabled.
            accountId = (loadedAccounts.firstOrNull { it.first == lastAccount } ?: loadedAccounts.firstOrNull())?.first
            // Defaults to the first personal category because isCommon starts false.
            categoryId = loadedCategories.firstOrNull()?.first
        }.onFailure { error = "Impossible de charger comptes et catégories." }
        loading = false
    }

    // The lambda reads accountId, categoryId, isCommon and payeeId through their state delegates
    // when it runs, so it uses the current selections even though they are not remember keys.
    val onSave = remember(scope, controller, cents, prefs, onSaved) {
        {
            val a = accountId
            val c = categoryId
            // Repeats the button's enabled condition, so a call with no account or category does
            // nothing.
            if (a != null && c != null) {
                saving = true
                error = null
                scope.launch {
                    // Captured before the call, so the failure message matches the scope actually
                    // used even if the user switches scope during the save.
                    val common = isCommon
                    runCatching {
                        if (common) {
                            controller.recordCommonCents(cents, a, c)
                        } else {
                            controller.recordPersonalCents(cents, a, c, payeeId = payeeId)
                        }
                    }.onSuccess {
                        // The account is remembered only after a successful record. onSaved then
                        // returns the flow to the keypad.
                        prefs.edit().putString("lastAccountId", a).apply()
                        onSaved()
                    }.onFailure {
                        error = if (common) "Aucun compte commun disponible."
                        else "Enregistrement impossible : vérifiez compte et catégorie."
                    }
                    // Cleared after both success and failure, which re-enables the button after an
                    // error.
                    saving = false
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Montant", fontWeight = FontWeight.Medium)
            Text(MoneyInput(cents).formatted(), fontWeight = FontWeight.Bold)
        }
        // Switching scope clears the payee and resets the category to the first one of the new
        // scope, because the old ids come from the other scope's lists. Tapping the segment that
        // is already selected does nothing.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            SegmentedButton(
                selected = !isCommon,
                onClick = {
                    if (isCommon) {
                        isCommon = false
                        payeeId = null
                        categoryId = categories.firstOrNull()?.first
                    }
                },
                shape = SegmentedButtonDefaults.itemShape(0, 2),
                label = { Text("Personnelle") },
            )
            SegmentedButton(
                selected = isCommon,
                onClick = {
                    if (!isCommon) {
                        isCommon = true
                        payeeId = null
                        categoryId = commonCategories.firstOrNull()?.first
                    }
                },
                shape = SegmentedButtonDefaults.itemShape(1, 2),
                label = { Text("Commune") },
            )
        }

        if (loading) {
            CircularProgressIndicator()
        } else {
            // Catégories et destinataires suivent la portée choisie (personnelle ou commune).
            val activeCategories = if (isCommon) commonCategories else categories
            val activePayees = if (isCommon) commonPayees else payees
            // The account list is the same for both scopes; only categories and payees change.
            PickerField("Compte", accounts, accountId) { accountId = it }
            // Destinataire optionnel : choisir un tiers reprend sa dernière catégorie
            // si elle fait partie des catégories proposées.
            PickerField("Destinataire", listOf("" to "Aucun") + activePayees.map { it.first to it.second }, payeeId ?: "") { id ->
                payeeId = id.ifEmpty { null }
                val lastCategory = activePayees.firstOrNull { it.first == id }?.third
                if (lastCategory != null && activeCategories.any { it.first == lastCategory }) {
                    categoryId = lastCategory
                }
            }
            PickerField("Catégorie", activeCategories, categoryId) { categoryId = it }
            // The message stays visible until the next save attempt clears it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = onSave,
                enabled = !saving && accountId != null && categoryId != null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) {
                // A small spinner replaces the label while the record call runs.
                if (saving) CircularProgressIndicator(Modifier.size(20.dp))
                else Text("Enregistrer")
            }
            TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
                Text("Annuler")
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PickerField(
    label: String,
    options: List<Pair<String, String>>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Shows an empty label when selectedId is null or not among the options.
    val selectedLabel = options.firstOrNull { it.first == selectedId }?.second.orEmpty()
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // Read-only, with an onValueChange that does nothing, so the text changes only through a
        // menu choice.
        OutlinedTextField(
            value = selectedLabel,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item passes its id to onSelect and then closes the menu.
            options.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        onSelect(id)
                        expanded = false
                    },
                )
            }
        }
    }
}
