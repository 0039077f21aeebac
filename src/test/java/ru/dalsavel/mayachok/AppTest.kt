package ru.dalsavel.mayachok

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import ru.dalsavel.mayachok.data.local.SettingsDataStore
import ru.dalsavel.mayachok.data.local.TokenManager
import ru.dalsavel.mayachok.data.repository.AuthRepository
import stubs.StatusServer

/**
 * Runs the app under Robolectric against a fresh stand-in server (stubs/) per test; the stored
 * token and settings are set through the app's own classes before MainActivity starts.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Effects resume on the test thread, as on a device's main thread, not on the thread that
    // completed their call.
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    // Compose's main dispatcher outlives the test: what it still has posted when the test ends
    // must run now, as Robolectric empties the main looper before the next test.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try {
                base.evaluate()
            } finally {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            }
        }
    }.around(compose)

    lateinit var server: StatusServer
    private var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        server = StatusServer(0, Path.of("stubs/users.txt"))
        System.setProperty("mayachok.server", "http://localhost:${server.port()}")
    }

    @After
    fun stop() {
        scenario?.close()
        server.stop()
    }

    /** Stores the settings (and a token when logIn), then starts MainActivity as the launcher does. */
    fun launch(
        email: String = "anna@example.com",
        password: String = "anna123",
        mode: String = "beacon",
        observedUserId: Int = 1,
        logIn: Boolean = true
    ) {
        scenario?.close()
        runBlocking {
            TokenManager(context).clearToken()
            if (logIn) AuthRepository(context).login(email, password).getOrThrow()
            SettingsDataStore(context).apply {
                saveCredentials(email, password)
                saveAppMode(mode)
                saveObservedUserId(observedUserId)
            }
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun token() = runBlocking { TokenManager(context).getToken() }

    // Another client of the server, as a second user's phone would be.
    private fun call(method: String, path: String, body: String? = null, token: String? = null): String {
        val request = Request.Builder().url("http://localhost:${server.port()}$path")
            .method(method, body?.toRequestBody())
        token?.let { request.header("Authorization", "Bearer $it") }
        return OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
    }

    fun setStatusOnServer(email: String, password: String, slug: String) {
        val login = call("POST", "/api/login", """{"email":"$email","password":"$password"}""")
        call("PUT", "/api/me/status", """{"status":"$slug"}""", login.substringAfter("\"token\":\"").substringBefore('"'))
    }

    /** The slug of the user's status on the server, null when none is set. */
    fun serverStatusOf(userId: Int): String? = call("GET", "/api/users/$userId")
        .substringAfter("\"currentStatus\":")
        .let { if (it.startsWith("null")) null else it.substringAfter("\"slug\":\"").substringBefore('"') }
}
