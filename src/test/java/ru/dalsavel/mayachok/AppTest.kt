package ru.dalsavel.mayachok

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalsavel.mayachok.data.local.SettingsDataStore
import ru.dalsavel.mayachok.data.local.TokenManager
import ru.dalsavel.mayachok.data.repository.AuthRepository
import stubs.StatusServer

/**
 * Runs the app under Robolectric against a fresh stand-in server (stubs/) per test; the stored
 * token and settings are set through the app's own classes before MainActivity starts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: StatusServer
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        server = StatusServer(0, Path.of("stubs/users.txt"))
        System.setProperty("mayachok.server", "http://localhost:${server.port()}")
    }

    @After
    fun stopServer() = server.stop()

    /** Stores the settings (and a token when logIn), then starts MainActivity as the launcher does. */
    fun launch(
        email: String = "anna@example.com",
        password: String = "anna123",
        mode: String = "beacon",
        observedUserId: Int = 1,
        logIn: Boolean = true
    ): ActivityScenario<MainActivity> {
        runBlocking {
            TokenManager(context).clearToken()
            if (logIn) AuthRepository(context).login(email, password).getOrThrow()
            SettingsDataStore(context).apply {
                saveCredentials(email, password)
                saveAppMode(mode)
                saveObservedUserId(observedUserId)
            }
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun token() = runBlocking { TokenManager(context).getToken() }
}
