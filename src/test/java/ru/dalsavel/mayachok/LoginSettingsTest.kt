/*
 * Drives the login and settings screens end to end. A good password stores a token and opens the
 * main screen. A wrong password or an empty email each show their message and store no token.
 * Saving settings can switch to observer mode, or, with a new email, drop the token and return to
 * login.
 */
package ru.dalsavel.mayachok

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class LoginSettingsTest : AppTest() {
    /**
     * Launches without a token so the login screen opens. launch stores the credentials, so both
     * fields start filled and only the button is tapped. The email check confirms the field was
     * seeded from stored settings.
     */
    private fun logInAs(email: String, password: String) {
        launch(email, password, logIn = false)
        waitForText("Войти")
        compose.onNodeWithText(email).assertExists()
        compose.onNodeWithText("Войти").performClick()
    }

    @Test
    fun goodPasswordStoresTokenAndOpensMain() {
        logInAs("anna@example.com", "anna123")
        waitForText("Мой статус")
        // A non-empty token shows the login went through the repository to storage.
        assertNotEquals("", token())
    }

    @Test
    fun wrongPasswordAndEmptyFieldShowTheRepositoryMessage() {
        logInAs("anna@example.com", "wrong")
        waitForText("Неверный email или пароль")
        // The field is found by its current text; replacing that text with "" sends an empty
        // email.
        compose.onNodeWithText("anna@example.com").performTextReplacement("")
        compose.onNodeWithText("Войти").performClick()
        waitForText("Проверьте правильность введённых данных")
        // launch cleared the token first, so "" shows that neither failed attempt stored one.
        assertEquals("", token())
    }

    @Test
    fun observerModeShowsWatchScreenAndNewEmailDropsToken() {
        launch()
        waitForText("Мой статус")
        compose.onNodeWithText("Настройки").performClick()
        waitForText("Наблюдатель")
        compose.onNodeWithText("Наблюдатель").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        // Each test gets a fresh server, so the observed user, 1 by launch's default, has no
        // status yet.
        waitForText("Статус не установлен")

        compose.onNodeWithText("Настройки").performClick()
        waitForText("Сохранить")
        // A changed email must discard the stored token, so saving leads back to the login screen
        // with the new email filled in.
        compose.onNodeWithText("anna@example.com").performTextReplacement("boris@example.com")
        compose.onNodeWithText("Сохранить").performClick()
        waitForText("Войти")
        compose.onNodeWithText("boris@example.com").assertExists()
        assertEquals("", token())
    }
}
