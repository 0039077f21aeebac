/*
 * Checks the beacon screen against a fresh status server. The tests cover three things: the first
 * load shows every status with the current one marked, taps and the reset reach the server, and a
 * failed request shows the repository's message.
 */
package ru.dalsavel.mayachok

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class BeaconTest : AppTest() {
    @Test
    fun showsEveryStatusWithTheCurrentOneSelected() {
        // Set by a second client before launch, so the mark can only come from the screen's own
        // load.
        setStatusOnServer("anna@example.com", "anna123", "splyu")
        launch()
        waitForText("✓ Сплю")
        // The other four statuses must all be in the grid as well.
        listOf("Свободен", "Занят", "На связи", "Не беспокоить").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }

    @Test
    fun tappingSetsTheStatusAndClearingRemovesIt() {
        launch()
        waitForText("Занят")
        compose.onNodeWithText("Занят").performClick()
        waitForText("✓ Занят")
        // Read by a separate call, so this checks the server's state rather than the screen's; the
        // test takes user 1 to be the one that launch logs in.
        assertEquals("zanyat", serverStatusOf(1))

        compose.onNodeWithText("Сбросить статус").performClick()
        // The screen clears its mark once the server's answer is back.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("✓", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(null, serverStatusOf(1))
    }

    @Test
    fun aFailingRequestShowsTheRepositoryMessage() {
        launch()
        waitForText("Свободен")
        // Stopped after the first load, so the tap's request cannot connect.
        server.stop()
        compose.onNodeWithText("Свободен").performClick()
        waitForText("Ошибка соединения", substring = true)
    }
}
