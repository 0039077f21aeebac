/*
 * Tests the observer screen and its live status stream with helpers from AppTest. The first test
 * shows user 2's status, then follows a change made on the server once the stream is connected.
 * The second expects a 404 message and a retry button for an unknown user. The third uses a bare
 * socket as the hub to check that MercureService subscribes again when its stream closes or stays
 * silent, and stops after disconnect.
 */
package ru.dalsavel.mayachok

import androidx.compose.ui.test.onNodeWithText
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import ru.dalsavel.mayachok.data.api.MercureService

class WatchTest : AppTest() {
    @Test
    fun showsTheObservedStatusAndFollowsItLive() {
        setStatusOnServer("boris@example.com", "boris123", "zanyat")
        launch(mode = "observer", observedUserId = 2)
        waitForText("Занят")
        compose.onNodeWithText("\uD83D\uDD50", substring = true).assertExists()
        compose.onNodeWithText("обновлено только что").assertExists()

        // The status changes only after the connection is logged, so the update goes to a live
        // subscriber.
        compose.waitUntil(10_000) {
            ShadowLog.getLogsForTag("MercureService").any { "Подключено" in it.msg }
        }
        setStatusOnServer("boris@example.com", "boris123", "splyu")
        waitForText("Сплю")
    }

    @Test
    fun anUnknownUserShowsTheErrorAndRetry() {
        launch(mode = "observer", observedUserId = 99)
        waitForText("Ошибка загрузки пользователя: 404")
        compose.onNodeWithText("Повторить").assertExists()
    }

    /** The next subscription to this hub within [seconds], answered with the stream's headers alone. */
    private fun ServerSocket.nextSubscription(seconds: Int): Socket? {
        // Makes seconds × 10 accept attempts, each bounded by the socket timeout (100 ms below),
        // so 5 gives 50 attempts, about 5 s; each miss also advances the main looper.
        repeat(seconds * 10) {
            try {
                return accept().apply {
                    getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\n".toByteArray())
                }
            } catch (e: SocketTimeoutException) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the reconnect's delay
            }
        }
        return null
    }

    @Test
    fun aClosedOrSilentStreamIsOpenedAgainButNotAfterDisconnect() = ServerSocket(0).use { hub ->
        hub.soTimeout = 100
        // Port 0 lets the OS pick a free port, which is put in the property before the service is
        // made.
        System.setProperty("mayachok.server", "http://localhost:${hub.localPort}")
        val service = MercureService({}, {})
        service.subscribe(2)
        hub.nextSubscription(5)!!.close()
        assertNotNull(hub.nextSubscription(10))
        assertNotNull(hub.nextSubscription(130)) // after the 120 s read timeout
        service.disconnect()
        // After disconnect, no new subscription may arrive within 3 s.
        assertNull(hub.nextSubscription(3))
    }
}
