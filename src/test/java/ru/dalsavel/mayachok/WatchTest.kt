package ru.dalsavel.mayachok

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class WatchTest : AppTest() {
    @Test
    fun showsTheObservedStatusAndFollowsItLive() {
        setStatusOnServer("boris@example.com", "boris123", "zanyat")
        launch(mode = "observer", observedUserId = 2)
        waitForText("Занят")
        compose.onNodeWithText("\uD83D\uDD50", substring = true).assertExists()
        compose.onNodeWithText("обновлено только что").assertExists()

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
}
