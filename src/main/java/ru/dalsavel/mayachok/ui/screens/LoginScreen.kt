/*
 * Lets the user sign in with an email and password. The fields start from the given defaults and
 * keep edits in local state. The button runs AuthRepository.login in the screen's scope and
 * reports the outcome through the two callbacks. A spinner replaces the button while the call
 * runs.
 */
package ru.dalsavel.mayachok.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.dalsavel.mayachok.data.repository.AuthRepository

/**
 * The callbacks decide what follows. onLoginSuccess gets the fields' values as they are when the
 * answer arrives, and onLoginError gets "" when the error has no message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    defaultEmail: String,
    defaultPassword: String,
    onLoginSuccess: (String, String) -> Unit,
    onLoginError: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One repository for the screen's time in composition.
    val authRepository = remember { AuthRepository(context) }

    // Defaults are read only on first composition. remember has no key, so a new defaultEmail
    // later does not overwrite what the user typed.
    var email by remember { mutableStateOf(defaultEmail) }
    var password by remember { mutableStateOf(defaultPassword) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Вход") })
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The lambdas write edits back into this screen's state.
            CredentialFields(email, { email = it }, password, { password = it })
            // Drawn only while a message is set.
            errorMessage?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error)
            }
            // Swapping the button for a spinner stops a second tap from starting another login
            // while one is running.
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                Button(
                    onClick = {
                        scope.launch {
                            // Set before the suspend call so the spinner covers the whole request;
                            // an old error is cleared so it is not shown during a new try.
                            isLoading = true
                            errorMessage = null
                            // The fields stay editable during the call, and the success callback
                            // reads them only when the Result arrives.
                            authRepository.login(email, password)
                                .onSuccess { onLoginSuccess(email, password) }
                                .onFailure { error ->
                                    errorMessage = error.message
                                    // A failure without a message shows no text on screen and
                                    // passes "" to the callback.
                                    onLoginError(error.message ?: "")
                                }
                            // Reached after either branch, which brings the button back.
                            isLoading = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Войти")
                }
            }
        }
    }
}

/** The email and password fields that LoginScreen and SettingsScreen share. */
@Composable
internal fun CredentialFields(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit
) {
    // singleLine keeps the Enter key from adding line breaks to the email.
    OutlinedTextField(
        value = email,
        onValueChange = onEmailChange,
        label = { Text("Email") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    // PasswordVisualTransformation masks only what is drawn; the state and the callback get the
    // plain text.
    OutlinedTextField(
        value = password,
        onValueChange = onPasswordChange,
        label = { Text("Пароль") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth()
    )
}
