/*
 * Sets up the app's Compose content: the app theme wraps a full-screen surface painted in the
 * theme's background colour, and the navigation graph inside it picks which screen is shown.
 */
package ru.dalsavel.mayachok

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import ru.dalsavel.mayachok.ui.navigation.NavGraph
import ru.dalsavel.mayachok.ui.theme.MayachokTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MayachokTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Every screen comes from the navigation graph, so this activity keeps no
                    // screen state of its own.
                    NavGraph()
                }
            }
        }
    }
}
