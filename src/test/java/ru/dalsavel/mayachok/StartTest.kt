/*
 * Checks the start screen: login with the saved email when no token is stored, the main screen
 * when one is.
 */
package ru.dalsavel.mayachok

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun opensLoginWithoutTokenAndMainWithOne() {
        launch(logIn = false)
        waitForText("Войти")
        compose.onNodeWithText("anna@example.com").assertIsDisplayed()

        // Closes the first scenario and stores a token before starting again.
        launch()
        waitForText("Мой статус")
    }
}
