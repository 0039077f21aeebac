/*
 * Renders a home-screen widget showing a status: the user's own, or, in "observer" mode, that of
 * an observed user. provideGlance fetches a text-and-flag pair before composition and keeps it in
 * remembered state. updateWidget writes a new timestamp under a per-instance preferences key and
 * then requests an update. The changed key restarts a LaunchedEffect that fetches again.
 * getWidgetStatus turns token, settings and repository results into display text, and turns
 * failures into fallback text rather than exceptions.
 */
package ru.dalsavel.mayachok.widget

import android.content.Context
import android.util.Log
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.currentState
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.dalsavel.mayachok.data.local.SettingsDataStore
import ru.dalsavel.mayachok.data.local.TokenManager
import ru.dalsavel.mayachok.data.repository.StatusRepository

class MayakGlanceWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The status is fetched before composition, and again each time updateWidget marks the
        // widget's state: update() alone recomposes a running session without calling
        // provideGlance again.
        val initial = getWidgetStatus(context)
        provideContent {
            val refresh = currentState(REFRESH_KEY)
            // Holds the key value from the session's first composition, so the effect's first run,
            // which sees that same value, skips repeating the fetch already made for initial.
            val refreshAtStart = remember { refresh }
            var shown by remember { mutableStateOf(initial) }
            // Example: the key reads 100 at start; updateWidget writes 250, so the effect restarts
            // with 250 ≠ 100 and replaces shown.
            LaunchedEffect(refresh) { if (refresh != refreshAtStart) shown = getWidgetStatus(context) }
            val (displayText, hasValidData) = shown
            WidgetContent(context, displayText, hasValidData)
        }
    }

    private suspend fun getWidgetStatus(context: Context): Pair<String, Boolean> {
        return try {
            val tokenManager = TokenManager(context)
            // Without a valid token no settings or repository calls are made.
            if (!tokenManager.hasValidToken()) {
                return Pair("Войдите в приложение", false)
            }

            val settingsDataStore = SettingsDataStore(context)
            val appMode = settingsDataStore.getAppMode()
            val observedUserId = settingsDataStore.getObservedUserId()

            val repository = StatusRepository(context)

            // Any mode other than "observer" reads the user's own status.
            val status = if (appMode == "observer") {
                // A failed Result yields null, giving "Статус не установлен" with the flag false.
                repository.getUserStatus(observedUserId).getOrNull()?.currentStatus
            } else {
                repository.getMyCurrentStatus().getOrNull()
            }

            val text = when (status?.slug) {
                "svoboden" -> "Свободен"
                "zanyat" -> "Занят"
                "splyu" -> "Сплю"
                "na-svyazi" -> "На связи"
                "ne-bespokoit" -> "Не беспокоить"
                else -> "Статус не установлен"
            }
            // The flag is true for any non-null status, even one whose slug is unrecognised and so
            // shows "Статус не установлен".
            Pair(text, status != null)
        } catch (e: Exception) {
            // Failures from token, settings or repository calls are logged, and the widget shows
            // an error text.
            Log.e("MayakWidget", "Ошибка получения статуса", e)
            Pair("Ошибка загрузки", false)
        }
    }

    companion object {
        /**
         * Only a change in this key's value matters; its actual timestamp is never read as a time.
         */
        private val REFRESH_KEY = longPreferencesKey("refresh")

        fun updateWidget(context: Context) {
            // Returns immediately. Each placed widget instance is re-rendered with its status
            // fetched anew.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val glanceAppWidgetManager = GlanceAppWidgetManager(context)
                    val glanceIds = glanceAppWidgetManager.getGlanceIds(MayakGlanceWidget::class.java)
                    glanceIds.forEach {
                        // State is written before update() so the recomposition reads the new key
                        // value.
                        updateAppWidgetState(context, it) { prefs ->
                            prefs[REFRESH_KEY] = System.currentTimeMillis()
                        }
                        MayakGlanceWidget().update(context, it)
                    }
                } catch (e: Exception) {
                    Log.e("MayakWidget", "Ошибка обновления виджета", e)
                }
            }
        }
    }
}
