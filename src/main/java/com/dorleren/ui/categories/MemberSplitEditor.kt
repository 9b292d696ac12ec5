package com.dorleren.ui.categories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorleren.shared.domain.model.CategorySplit
import com.dorleren.shared.domain.model.HouseholdMember
import kotlin.math.roundToInt

private val SPLIT_GREEN = Color(0xFF2E7D32)

/**
 * Editor "A / B" générique pour le partage d'une catégorie.
 *
 * Couvre les deux cas du foyer étendu :
 *  - 2 membres  → 1 slider unique A / B (somme = 100 par construction).
 *  - 3+ membres → un curseur par membre (0–100), avec bouton "Répartir
 *    également" et indicateur de total (valide seulement si égal à 100).
 *
 * Mute [shares] (user_id → pourcentage entier) en place.
 */
@Composable
fun MemberSplitEditor(
    members: List<HouseholdMember>,
    shares: MutableMap<String, Int>,
    onRedistributeEqually: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (members.size == 2) {
            val a = members[0]
            val b = members[1]
            // A missing share shows as 50, and B's label is derived as 100 − A, so both labels
            // always sum to 100 even if the map has no entry for B yet.
            val aPct = shares[a.userId] ?: 50
            Text("Partage", style = MaterialTheme.typography.labelLarge)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("${a.displayName} $aPct %", style = MaterialTheme.typography.bodyMedium)
                Text("${b.displayName} ${100 - aPct} %", style = MaterialTheme.typography.bodyMedium)
            }
            Slider(
                value = aPct.toFloat(),
                onValueChange = { v ->
                    val pct = v.roundToInt()
                    shares[a.userId] = pct
                    shares[b.userId] = 100 - pct
                },
                valueRange = 0f..100f,
            )
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Partage", style = MaterialTheme.typography.labelLarge)
                TextButton(onClick = onRedistributeEqually) { Text("Répartir également") }
            }
            members.forEach { m ->
                val pct = shares[m.userId] ?: 0
                Text("${m.displayName} $pct %", style = MaterialTheme.typography.bodyMedium)
                Slider(
                    value = pct.toFloat(),
                    onValueChange = { v -> shares[m.userId] = v.roundToInt() },
                    valueRange = 0f..100f,
                )
            }
            val total = members.sumOf { shares[it.userId] ?: 0 }
            val ok = total == 100
            Text(
                if (ok) "Total : 100 % ✓" else "Total : $total % — doit faire 100 %",
                color = if (ok) SPLIT_GREEN else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Initialise une répartition équitable (somme = 100) pour [members]. */
fun seedEqualSplit(members: List<HouseholdMember>, shares: MutableMap<String, Int>) {
    // Clearing first removes entries for user IDs that are no longer in `members`.
    shares.clear()
    if (members.isEmpty()) return
    val base = 100 / members.size
    val remainder = 100 - base * members.size
    // The first `remainder` members get one extra point so the sum is exactly 100; with 3 members,
    // base 33 and remainder 1 give 34, 33, 33.
    members.forEachIndexed { i, m -> shares[m.userId] = base + if (i < remainder) 1 else 0 }
}

/**
 * Pré-remplit [shares] depuis une répartition existante (pourcentages en
 * décimales 0–1). Si aucune part ne correspond à un membre connu du foyer,
 * retombe sur une répartition équitable.
 */
fun seedSplitFromExisting(
    members: List<HouseholdMember>,
    shares: MutableMap<String, Int>,
    existing: List<CategorySplit>,
) {
    val byUser = existing.associate { it.userId to it.sharePercent }
    // The equal-split fallback applies only when no member matches. Otherwise members absent from
    // `existing` start at 0.
    if (members.none { it.userId in byUser }) {
        seedEqualSplit(members, shares)
        return
    }
    shares.clear()
    members.forEach { shares[it.userId] = ((byUser[it.userId] ?: 0.0) * 100).roundToInt() }
    // S'assure que la somme fait exactement 100 (absorbe l'arrondi).
    val diff = 100 - members.sumOf { shares[it.userId] ?: 0 }
    if (diff != 0 && members.isNotEmpty()) {
        // Rounding drift goes onto the largest share, the first one on a tie. Three shares of
        // 0.333 round to 33 each, so diff is 1 and the first member gets 34. The `!!` holds
        // because `members` is non-empty here.
        val biggest = members.maxByOrNull { shares[it.userId] ?: 0 }!!
        shares[biggest.userId] = (shares[biggest.userId] ?: 0) + diff
    }
}

/** Vrai si la répartition est enregistrable (2 membres → toujours ; sinon somme = 100). */
fun memberSplitValid(members: List<HouseholdMember>, shares: Map<String, Int>): Boolean {
    // With 0, 1 or 2 members, the split is always accepted.
    if (members.size <= 2) return true
    return members.sumOf { shares[it.userId] ?: 0 } == 100
}

/**
 * Fractions (0–1) à enregistrer. Ignore les parts nulles (non enregistrées).
 * En mode 2 membres, la somme vaut toujours 100 par construction.
 */
fun splitFractions(members: List<HouseholdMember>, shares: Map<String, Int>): List<Pair<String, Double>> =
    members.mapNotNull { m ->
        val pct = shares[m.userId] ?: 0
        // Zero shares are dropped, so the result can hold fewer entries than `members`.
        if (pct > 0) m.userId to pct / 100.0 else null
    }
