/*
 * Shows the active household from the shared session: its name, each member marked as creator or
 * member, and its invite code with copy and share buttons. Below that come the signed-in user's
 * pay frequency and a sign-out button. State is read from AppGraph.session flows and written back
 * through AppGraph.session and AppGraph calls.
 */
package com.dorleren.ui.household

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.dorleren.shared.domain.model.PayFrequency
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.DropdownField
import com.dorleren.ui.common.ParityListRow
import com.dorleren.ui.di.AppGraph
import kotlinx.coroutines.launch

@Composable
fun HouseholdScreen(onSignedOut: () -> Unit, onShareInvite: (String) -> Unit) {
    val householdState = AppGraph.session.activeHousehold.collectAsStateValue()
    val currentUserId = AppGraph.session.currentUser.value?.id
    val clipboard = LocalClipboardManager.current
    // Coroutines launched from this scope are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()

    Scaffold {
        Column(
            modifier = Modifier.fillMaxSize().padding(it).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val household = householdState.value
            // The household is null until the session holds one, so a loading text is shown
            // meanwhile.
            if (household == null) {
                Text("Chargement…")
            } else {
                Text(household.name)
                Text("Membres")
                household.members.forEachIndexed { i, member ->
                    ParityListRow(
                        title = {
                            Text(
                                (member.displayName ?: "Membre") +
                                    if (member.userId == currentUserId) " (vous)" else ""
                            )
                        },
                        subtitle = { Text(if (member.userId == household.createdBy) "Créateur" else "Membre") },
                    )
                    // Dividers go only between rows: with three members, one follows index 0 and
                    // one follows index 1, and a single member gets none.
                    if (i < household.members.lastIndex) HorizontalDivider()
                }
                Text("Code d'invitation")
                Text(household.inviteCode)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Copy puts only the bare code on the clipboard, while Share hands the caller
                    // a full sentence holding the household name and the code.
                    OutlinedButton(onClick = { clipboard.setText(AnnotatedString(household.inviteCode)) }) { Text("Copier") }
                    OutlinedButton(onClick = {
                        onShareInvite("Rejoins mon ménage \"${household.name}\" sur Parity avec le code : ${household.inviteCode}")
                    }) { Text("Partager") }
                }
                val user = AppGraph.session.currentUser.collectAsStateValue().value
                // With no user, or a null frequency, the dropdown shows MONTHLY.
                val payFrequency = user?.payFrequency ?: PayFrequency.MONTHLY
                // Each id must equal a PayFrequency constant name, because the current value is
                // matched through payFrequency.name and the chosen id is passed to valueOf, which
                // throws on an unknown name.
                val payFrequencies = listOf(
                    "WEEKLY" to "Chaque semaine",
                    "BIWEEKLY" to "Aux 2 semaines",
                    "MONTHLY" to "Mensuel",
                )
                Text("Fréquence de paie")
                DropdownField("Fréquence de paie", payFrequencies, payFrequency.name, { id ->
                    val freq = PayFrequency.valueOf(id)
                    // The user is captured before the local change so a failed update can restore
                    // it; with no user, nothing changes locally but the remote update is still
                    // launched.
                    val previous = AppGraph.session.currentUser.value
                    previous?.let { u ->
                        AppGraph.session.setUser(u.copy(payFrequency = freq))
                    }
                    // The session copy is set first so the dropdown shows the choice at once. When
                    // the remote update fails, the previous value comes back.
                    scope.launch { AppGraph.updatePayFrequency(freq).onFailure { previous?.let { AppGraph.session.setUser(it) } } }
                })
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // onSignedOut is called only after the session has been cleared.
                            AppGraph.signOut()
                            // Runs only after signOut returns; the session then holds no user or
                            // household.
                            AppGraph.session.clear()
                            onSignedOut()
                        }
                    },
                    modifier = Modifier.padding(top = 24.dp),
                ) { Text("Se déconnecter") }
            }
        }
    }
}
