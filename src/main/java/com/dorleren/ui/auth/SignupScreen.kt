/*
 * Renders the account-creation form, plus the e-mail and password fields it shares with the
 * sign-in form. Display name, e-mail and password are local state. On entry, the display-name
 * field asks for focus through rememberAutofocusRequester. On tap, signUp gets the trimmed e-mail,
 * the raw password and the trimmed display name. The view model's state disables the button and
 * shows the overlay while loading, shows any error, and a non-null user hands that user to
 * onSignedUp each time the user value changes.
 */
package com.dorleren.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dorleren.shared.domain.model.User
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.rememberAutofocusRequester

@Composable
fun SignupScreen(viewModel: AuthViewModel, onSignedUp: (User) -> Unit) {
    val state by viewModel.state.collectAsStateValue()
    var displayName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The requester must be attached through the display-name field's modifier below. Without
    // that, each of the up to five focus requests fails and the field never gets focus.
    val requester = rememberAutofocusRequester()

    // Leave the screen as soon as the account exists.
    LaunchedEffect(state.user) { state.user?.let(onSignedUp) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Créer un compte")
            OutlinedTextField(
                value = displayName, onValueChange = { displayName = it }, label = { Text("Nom affiché") },
                singleLine = true, modifier = Modifier.focusRequester(requester),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            AuthFields(email, { email = it }, password, { password = it })
            Button(
                onClick = { viewModel.signUp(email.trim(), password, displayName.trim()) },
                enabled = !state.isLoading,
            ) { Text("S'inscrire") }
            state.error?.let { Text(it) }
        }
        LoadingOverlay(state.isLoading)
    }
}

/** The e-mail and password fields shared by the sign-in and sign-up forms. */
@Composable
internal fun AuthFields(email: String, onEmail: (String) -> Unit, password: String, onPassword: (String) -> Unit) {
    // The Email keyboard type only changes the soft keyboard layout. No format check happens here,
    // so any typed text reaches onEmail.
    OutlinedTextField(
        value = email, onValueChange = onEmail, label = { Text("Courriel") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
    )
    // PasswordVisualTransformation only masks what is drawn; onPassword still receives the plain
    // text. Done closes the keyboard chain but submits nothing, because no keyboard actions are
    // set.
    OutlinedTextField(
        value = password, onValueChange = onPassword, label = { Text("Mot de passe") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
    )
}
