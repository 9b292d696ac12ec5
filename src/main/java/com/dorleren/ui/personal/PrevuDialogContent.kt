/*
 * Builds the body and the confirm buttons of the dialog that edits an envelope's prévu.
 * PrevuDialogContent shows a money field bound to a shared text state. Shortcut buttons overwrite
 * or add to that text, and read-only lines show goals and the carry-over. When sourcing is needed,
 * it also shows an editable list of fund sources, whose amounts are held in a snapshot list.
 * PrevuConfirmButtons reads the entered amount, the coverage flag and that same picked list to
 * choose between saving the amount alone and funding it from the picked sources. Neither part
 * computes coverage itself: covered, remaining and shortfall all arrive as parameters.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorleren.shared.domain.usecase.goal.CommonGoalLine
import com.dorleren.ui.common.DropdownField
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.format2

/**
 * Confirm buttons of the prevu dialog.
 * When [needsSourcing], a fund button enabled when [covered], plus a fallback
 * button while not covered; else a lone save button.
 */
internal class PrevuConfirmButtons(
    private val needsSourcing: Boolean,
    private val onSave: (Double) -> Unit,
    private val entered: Double,
    private val onFund: (Double, List<SourceLeg>) -> Unit,
    private val targetDelta: Double,
    private val covered: Boolean,
    private val picked: SnapshotStateList<Pair<FundSource, String>>,
) {
    @Composable
    operator fun invoke() {
        if (needsSourcing) {
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                // Funding passes targetDelta, not entered, along with legs built from the picked
                // list as it stands at click time.
                androidx.compose.material3.TextButton(
                    onClick = { onFund(targetDelta, buildLegs(picked)) },
                    enabled = covered,
                    content = { Text("Couvrir") },
                )
                if (!covered) {
                    // Saving anyway falls back to a plain save of entered when no legs come out of
                    // picked. Otherwise it funds targetDelta with the legs picked so far, even
                    // though they don't cover the shortfall.
                    androidx.compose.material3.TextButton(
                        onClick = {
                            val legs = buildLegs(picked)
                            if (legs.isEmpty()) onSave(entered) else onFund(targetDelta, legs)
                        },
                        content = { Text("Enregistrer quand même") },
                    )
                }
            }
        } else {
            androidx.compose.material3.TextButton(
                onClick = { onSave(entered) },
                content = { Text("Enregistrer") },
            )
        }
    }
}

/**
 * Lays out the prévu editor. Every shortcut writes into text, so the field and all the buttons
 * share one value.
 */
@Composable
internal fun PrevuDialogContent(
    text: MutableState<String>,
    prevuReference: (@Composable (Double) -> Unit)?,
    suggestedAmount: Double?,
    goalFillPrevu: Double?,
    initialAmount: Double,
    commonGoalLines: List<CommonGoalLine>,
    goalMonthlyContribution: Double?,
    deficit: Double,
    carriedIn: Double,
    needsSourcing: Boolean,
    shortfall: Double,
    picked: SnapshotStateList<Pair<FundSource, String>>,
    available: List<FundSource>,
    covered: Boolean,
    remaining: Double,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MoneyField(
            label = "Prévu",
            text = text.value,
            onTextChange = { text.value = it },
            title = "Prévu",
            trailing = prevuReference,
        )
        // Offered only when a previous-month amount exists. Tapping replaces whatever is typed
        // rather than adding to it.
        if (suggestedAmount != null) {
            TextButton(
                onClick = { text.value = format2(suggestedAmount) },
            ) {
                Icon(
                    AppIcons.Sync,
                    contentDescription = null,
                    tint = GREEN,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text("Reporter le prévu du mois précédent : ${format2(suggestedAmount)} $")
            }
        }
        // Shown only when the goal-filling amount beats the initial amount by more than half a
        // cent, which keeps rounding noise from showing it. With initialAmount 100 and
        // goalFillPrevu 150, the label shows +50 and tapping sets the field to 150.
        if (goalFillPrevu != null && goalFillPrevu > initialAmount + 0.005) {
            TextButton(onClick = { text.value = format2(goalFillPrevu) }) {
                Icon(
                    AppIcons.Goals,
                    contentDescription = null,
                    tint = GREEN,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text("Atteindre mon objectif ce mois-ci : +${format2(goalFillPrevu - initialAmount)} $")
            }
        }
        // Goals drawing on this category that fall due this month: what's due,
        // when, and the total.
        if (commonGoalLines.isNotEmpty()) {
            // Lists each goal line with its due day and amount, followed by a total row that sums
            // all their amounts.
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                for (g in commonGoalLines) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            "${g.name} (le ${g.dueDay})",
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            "${format2(g.amount)} $",
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                androidx.compose.material3.HorizontalDivider(
                    modifier = Modifier.padding(vertical = 2.dp),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "Total",
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    )
                    val totalAmount = commonGoalLines.sumOf { it.amount }
                    Text(
                        "${format2(totalAmount)} $",
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    )
                }
            }
        }
        // Pay frequency comes from the session's current user. With no user it falls back to
        // monthly, which hides the per-paycheck button.
        val user = com.dorleren.ui.di.AppGraph.session.currentUser.value
        val paycheckFreq = user?.payFrequency ?: com.dorleren.shared.domain.model.PayFrequency.MONTHLY
        // A missing monthly goal contribution gives 0.0, which also hides the button.
        val perPaycheck = goalMonthlyContribution?.let {
            paycheckFreq.perPaycheck(it)
        } ?: 0.0
        // Shown only for non-monthly pay with a per-paycheck share above half a cent.
        if (paycheckFreq != com.dorleren.shared.domain.model.PayFrequency.MONTHLY &&
            perPaycheck > 0.005
        ) {
            // Unlike the other shortcuts, this one adds to the typed amount. Text that doesn't
            // parse as a number counts as 0, and each tap adds one more share.
            TextButton(onClick = {
                val current = text.value.toDoubleOrNull() ?: 0.0
                text.value = format2(current + perPaycheck)
            }) {
                Icon(
                    AppIcons.Sync,
                    contentDescription = null,
                    tint = GREEN,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text("Ajouter objectifs ce paycheck : ${format2(perPaycheck)} $")
            }
        }
        // Adds the deficit to initialAmount, not to the typed text. With an initial amount of 100
        // and a deficit of 25, the field becomes 125 whatever was entered.
        if (deficit > 0.0) {
            // Envelope short this month: offer to add the deficit to the prévu.
            TextButton(onClick = { text.value = format2(initialAmount + deficit) }) {
                Icon(
                    AppIcons.Sync,
                    contentDescription = null,
                    tint = GREEN,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text("Compenser le déficit du mois : +${format2(deficit)} $")
            }
        }
        // Amount carried in from the previous month, shown as information only.
        if (carriedIn != 0.0) {
            // A negative carry-over shows in red and a positive one in green; zero hides the line.
            Text(
                "Reporté du mois précédent : ${format2(carriedIn)} $",
                color = if (carriedIn < 0) RED else GREEN,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
        // Inline sourcing: cover the shortfall from other budgets.
        if (needsSourcing) {
            androidx.compose.material3.HorizontalDivider(Modifier.padding(vertical = 4.dp))
            Text(
                "Il manque : ${format2(shortfall)} $",
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
            )
            // Each picked entry pairs a source with its amount as raw text. Editing replaces the
            // pair at its index and × removes it, and both mutate the snapshot list so the rows
            // recompose.
            picked.forEachIndexed { i, (source, amt) ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MoneyField(
                        label = source.label,
                        text = amt,
                        onTextChange = { picked[i] = source to it },
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { picked.removeAt(i) }) { Text("×") }
                }
            }
            // The source picker shows only while sources remain and the shortfall isn't covered.
            // Options are keyed by category id and month joined with a pipe. A pick is resolved
            // back to the first source with the same key, and a key that matches none is ignored.
            if (available.isNotEmpty() && !covered) {
                DropdownField(
                    label = "Ajouter une source",
                    options = available.map { "${it.categoryId}|${it.month}" to it.label },
                    selected = null,
                    onPick = { src ->
                        val s = available.firstOrNull { "${it.categoryId}|${it.month}" == src }
                        if (s != null) {
                            // Prefills the amount with what is still needed, floored at zero and
                            // capped by the source's available funds. Remaining 80 with 50
                            // available gives 50, and remaining -10 gives 0.
                            val cover = remaining.coerceAtLeast(0.0).coerceAtMost(s.available)
                            picked += s to format2(cover)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Remaining is shown floored at zero, so an over-covered shortfall reads 0. The colour
            // follows covered rather than the number.
            Text(
                "reste à couvrir : ${format2(remaining.coerceAtLeast(0.0))} $",
                color = if (covered) GREEN else RED,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
    }
}
