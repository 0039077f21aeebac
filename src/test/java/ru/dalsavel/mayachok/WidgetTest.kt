/*
 * Places the home-screen widget through Robolectric's AppWidgetManager shadow and reads the texts
 * in the views the shadow holds for it. With no token stored, an update broadcast must show the
 * log-in prompt. Then a status tapped in the launched app must reach the widget. Then observer
 * mode on user 2, whose server status was changed, must show that status after an explicit update.
 */
package ru.dalsavel.mayachok

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.dalsavel.mayachok.data.local.SettingsDataStore
import ru.dalsavel.mayachok.data.local.TokenManager
import ru.dalsavel.mayachok.widget.MayakGlanceWidget
import ru.dalsavel.mayachok.widget.MayakWidgetReceiver

/**
 * The widget placed the host's way, its texts read from the views that the host shows. One test,
 * as Glance keeps its sessions across tests in one process.
 */
class WidgetTest : AppTest() {
    private val awm get() = AppWidgetManager.getInstance(context)
    private val widgetId = 1

    /**
     * Collects texts depth-first in child order; a null view gives an empty list, so the wait
     * keeps polling until the widget has views.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun waitForWidgetText(text: String) = compose.waitUntil(10_000) {
        // Runs the tasks queued on the main looper, 100 ms at a time, between checks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        text in texts(shadowOf(awm).getViewFor(widgetId))
    }

    @Test
    fun showsLogInThenOwnStatusThenTheObservedOne() {
        // Work enqueued during the test runs at once on the enqueuing thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val receiver = ComponentName(context, MayakWidgetReceiver::class.java)
        val info = AppWidgetProviderInfo().apply {
            provider = receiver
            minWidth = 300
            minHeight = 100
            initialLayout = androidx.glance.appwidget.R.layout.glance_default_loading_layout
        }
        // Installs the provider, binds widgetId to it and attaches the info, as a host does when a
        // widget is placed.
        shadowOf(awm).addInstalledProvider(info)
        shadowOf(awm).bindAppWidgetId(widgetId, receiver)
        shadowOf(awm).putWidgetInfo(widgetId, info)
        // With the token cleared, the first render must show the log-in prompt.
        runBlocking { TokenManager(context).clearToken() }
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
        )
        waitForWidgetText("Войдите в приложение")

        launch()
        waitForText("Занят")
        // No update call follows the tap, so the app's own status change must reach the widget.
        compose.onNodeWithText("Занят").performClick()
        waitForWidgetText("Занят")

        // boris is user 2, as the observer test in WatchTest also relies on.
        setStatusOnServer("boris@example.com", "boris123", "splyu")
        runBlocking {
            SettingsDataStore(context).saveAppMode("observer")
            SettingsDataStore(context).saveObservedUserId(2)
        }
        // The settings were written straight to the store, so the redraw is asked for here.
        MayakGlanceWidget.updateWidget(context)
        waitForWidgetText("Сплю")
    }
}
