package ru.dalsavel.mayachok

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class BeaconTest : AppTest() {
    @Test
    fun showsEveryStatusWithTheCurrentOneSelected() {
        setStatusOnServer("anna@example.com", "anna123", "splyu")
        launch()
        waitForText("✓ Сплю")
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
        assertEquals("zanyat", serverStatusOf(1))

        compose.onNodeWithText("Сбросить статус").performClick()
        compose.waitUntil(10_000) { serverStatusOf(1) == null }
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithText("✓", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun aFailingRequestShowsTheRepositoryMessage() {
        launch()
        waitForText("Свободен")
        server.stop()
        compose.onNodeWithText("Свободен").performClick()
        waitForText("Ошибка соединения", substring = true)
    }
}
