/*
 * A Compose screen where the user either creates a household by name or joins one with an
 * invitation code. Typed text lives in local remembered state, and the trimmed text goes to the
 * view model's create or join. The screen reads the view model's state for the loading flag, the
 * error message and the household id. An effect hands the household id to onOnboarded once it
 * appears, and an overlay on top of the form shows while a request is loading.
 */
package com.dorleren.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.rememberAutofocusRequester
import com.dorleren.ui.common.LoadingOverlay

@Composable
fun OnboardingScreen(
    vm: OnboardingViewModel,
    onOnboarded: (String) -> Unit,
) {
    val state = vm.state.collectAsStateValue()
    // Plain remember keeps the typed text across recompositions but not across configuration
    // changes such as rotation.
    var createName by remember { mutableStateOf("") }
    var joinCode by remember { mutableStateOf("") }
    // Only the create-name field is attached to this requester.
    val requester = rememberAutofocusRequester()

    // Leave the screen as soon as a household has been created or joined.
    LaunchedEffect(state.value.householdId) {
        // The effect is keyed on the id, so it reruns only when the id changes, and a null id does
        // nothing.
        state.value.householdId?.let { onOnboarded(it) }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Créer une maisonnée")
            // The keyboard Done action is not covered by the button's enabled flag, so it checks
            // isLoading itself. This keeps a second create from starting while one is still
            // running.
            OutlinedTextField(
                value = createName,
                onValueChange = { createName = it },
                label = { Text("Nom du foyer") },
                singleLine = true,
                modifier = Modifier.focusRequester(requester),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions =
                    KeyboardActions(
                        onDone = { if (!state.value.isLoading) vm.create(createName.trim()) },
                    ),
            )
            // Trimming turns "  Maison " into "Maison". An all-blank entry is still sent, as an
            // empty string.
            Button(onClick = { vm.create(createName.trim()) }, enabled = !state.value.isLoading) {
                Text("Créer")
            }
            HorizontalDivider()
            Text("Ou rejoindre avec un code")
            OutlinedTextField(
                value = joinCode,
                onValueChange = { joinCode = it },
                label = { Text("Code d'invitation") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions =
                    KeyboardActions(
                        onDone = { if (!state.value.isLoading) vm.join(joinCode.trim()) },
                    ),
            )
            // Join follows the same rules as create: the text is trimmed, the button is disabled
            // while loading, and the keyboard action has the same guard.
            Button(onClick = { vm.join(joinCode.trim()) }, enabled = !state.value.isLoading) {
                Text("Rejoindre")
            }
            // The error text appears below both actions only while error is non-null.
            state.value.error?.let { Text(it) }
        }
        // The overlay is declared after the Column inside the Box, so it draws on top of the form.
        LoadingOverlay(isLoading = state.value.isLoading)
    }
}
