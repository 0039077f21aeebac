package ru.dalsavel.mayachok.widget

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.provideContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.dalsavel.mayachok.data.local.SettingsDataStore
import ru.dalsavel.mayachok.data.local.TokenManager
import ru.dalsavel.mayachok.data.repository.StatusRepository

class MayakGlanceWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The status is fetched once, before composition, so the widget keeps this text until the
        // next update() call.
        val (displayText, hasValidData) = getWidgetStatus(context)
        provideContent { WidgetContent(context, displayText, hasValidData) }
    }

    private suspend fun getWidgetStatus(context: Context): Pair<String, Boolean> {
        return try {
            val tokenManager = TokenManager(context)
            if (!tokenManager.hasValidToken()) {
                return Pair("Войдите в приложение", false)
            }

            val settingsDataStore = SettingsDataStore(context)
            val appMode = settingsDataStore.getAppMode()
            val observedUserId = settingsDataStore.getObservedUserId().toInt()

            val repository = StatusRepository(context)

            // Observer mode shows the observed user's current status; any other mode shows the
            // user's own.
            val status = if (appMode == "observer") {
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
            // The flag is true whenever a status came back, even for an unrecognised slug that
            // shows "Статус не установлен"; a null status or a failed request gives false.
            Pair(text, status != null)
        } catch (e: Exception) {
            Log.e("MayakWidget", "Ошибка получения статуса", e)
            Pair("Ошибка загрузки", false)
        }
    }

    companion object {
        fun updateWidget(context: Context) {
            // Returns immediately. Each placed widget instance is re-rendered through
            // provideGlance.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val glanceAppWidgetManager = GlanceAppWidgetManager(context)
                    val glanceIds = glanceAppWidgetManager.getGlanceIds(MayakGlanceWidget::class.java)
                    glanceIds.forEach {
                        MayakGlanceWidget().update(context, it)
                    }
                } catch (e: Exception) {
                    Log.e("MayakWidget", "Ошибка обновления виджета", e)
                }
            }
        }
    }
}
