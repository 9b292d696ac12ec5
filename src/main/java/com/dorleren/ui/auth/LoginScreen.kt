/*
 * Renders the sign-in form on top of the shared AuthViewModel. Local e-mail and password state
 * feeds AuthFields, and the button calls signIn. The view model's state drives the button's
 * enabled flag, the error text and the loading overlay. When state.user turns non-null, the effect
 * passes that user to onSignedIn.
 */
package com.dorleren.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorleren.shared.domain.model.User
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.collectAsStateValue

@Composable
fun LoginScreen(viewModel: AuthViewModel, onSignedIn: (User) -> Unit, onSignUp: () -> Unit) {
    val state by viewModel.state.collectAsStateValue()
    // The form text lives only in this composition, not in the view model. remember keeps it
    // across recompositions but not across a configuration change.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Leave the screen as soon as the user is signed in.
    LaunchedEffect(state.user) { state.user?.let(onSignedIn) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Connexion")
            AuthFields(email, { email = it }, password, { password = it })
            // Only the e-mail is trimmed; the password is sent exactly as typed, so leading or
            // trailing spaces stay part of it. Disabling the button while loading keeps a second
            // tap from starting another sign-in while one is running.
            Button(onClick = { viewModel.signIn(email.trim(), password) }, enabled = !state.isLoading) {
                Text("Se connecter")
            }
            TextButton(onClick = onSignUp) { Text("Créer un compte") }
            state.error?.let { Text(it) }
        }
        LoadingOverlay(state.isLoading)
    }
}
