/*
 * Login form where the user types the instance host and starts sign-in through onLogin. The screen
 * only reflects AuthState: a spinner while loading or logging in, the error with a Back button, or
 * otherwise the form. When the state asks for authorization, the authorization URL opens in the
 * browser, and the redirect comes back to the activity.
 */
package com.quarebex.myactivitypub.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quarebex.myactivitypub.ui.viewmodel.AuthState

/** The instance to sign in to; NeedsAuthorization opens its URL in the browser once. */
@Composable
fun LoginScreen(state: AuthState, onLogin: (String) -> Unit, onResetError: () -> Unit) {
    val context = LocalContext.current
    // rememberSaveable keeps the typed host across configuration changes such as rotation.
    var instance by rememberSaveable { mutableStateOf("") }
    if (state is AuthState.NeedsAuthorization) {
        // Keyed on the URL, so recomposing with the same URL does not reopen the browser. If the
        // state leaves NeedsAuthorization and later returns, the effect enters composition again
        // and fires again.
        LaunchedEffect(state.authUrl) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.authUrl)))
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("My ActivityPub", style = MaterialTheme.typography.headlineMedium)
        when (state) {
            // Both states show only a spinner, so no login can start while one is under way.
            AuthState.Loading, AuthState.LoggingIn -> CircularProgressIndicator()
            is AuthState.Error -> {
                Text(state.message, color = MaterialTheme.colorScheme.error)
                // Back hands control to onResetError; the form comes back only once the state
                // changes.
                Button(onClick = onResetError) { Text("Back") }
            }
            else -> {
                // Reached for every other state, including NeedsAuthorization, so the form stays
                // visible while the browser is open.
                OutlinedTextField(
                    value = instance,
                    onValueChange = { instance = it },
                    label = { Text("Instance") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Spaces around the host are trimmed, so a pasted value with a trailing space
                // still works.
                Button(onClick = { onLogin(instance.trim()) }) { Text("Log in") }
            }
        }
    }
}
