/*
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
package ru.dalsavel.mayachok.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MayachokTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
