/*
 * Edits the stored credentials, the app mode and the id of the observed user. Every value starts
 * from a default argument and changes only in local state. Nothing leaves the screen until
 * Сохранить passes all four values to onSave; Назад calls onBack with none of them, so edits are
 * dropped. The id is held as text and turned back into an Int on save.
 */
package ru.dalsavel.mayachok.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    defaultEmail: String,
    defaultPassword: String,
    defaultMode: String,
    defaultObservedUserId: Int,
    onBack: () -> Unit,
    onSave: (String, String, String, Int) -> Unit
) {
    // Defaults are read only on first composition, as remember has no key.
    var email by remember { mutableStateOf(defaultEmail) }
    var password by remember { mutableStateOf(defaultPassword) }
    var mode by remember { mutableStateOf(defaultMode) }
    // Held as text so empty or half-typed input can be shown; a default of 3 starts as "3".
    var observedUserId by remember { mutableStateOf(defaultObservedUserId.toString()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        Text("Назад")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The same two fields the login screen uses, writing into this screen's state.
            CredentialFields(email, { email = it }, password, { password = it })
            // The two modes that SettingsDataStore stores and NavGraph reads.
            listOf("beacon" to "Маяк", "observer" to "Наблюдатель").forEach { (value, label) ->
                Row(
                    modifier = Modifier.selectable(selected = mode == value, onClick = { mode = value }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null, so the row's selectable handles the click and each option
                    // has one touch target. Selection needs an exact match, so a defaultMode that
                    // is neither value leaves both options unselected.
                    RadioButton(selected = mode == value, onClick = null)
                    Text(label)
                }
            }
            // KeyboardType.Number only picks the keyboard, so any text can still reach this field;
            // that is why saving parses it.
            OutlinedTextField(
                value = observedUserId,
                onValueChange = { observedUserId = it },
                label = { Text("ID наблюдаемого пользователя") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
            // "7" saves 7 and "-4" saves -4. "", "12a" and "99999999999", which overflows Int, all
            // give null from toIntOrNull and so save defaultObservedUserId.
            Button(
                // An id that is not a number keeps the one stored before.
                onClick = { onSave(email, password, mode, observedUserId.toIntOrNull() ?: defaultObservedUserId) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Сохранить")
            }
        }
    }
}
