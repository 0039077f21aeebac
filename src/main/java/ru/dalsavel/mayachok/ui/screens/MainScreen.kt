/*
 * Builds a Material 3 scaffold with a top app bar. The bar has an empty title and one action
 * button that calls the caller's settings callback. The body is empty.
 */
package ru.dalsavel.mayachok.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    onSettingsClick: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                actions = {
                    IconButton(onClick = onSettingsClick) {
                    }
                }
            )
        }
    ) { }
}
