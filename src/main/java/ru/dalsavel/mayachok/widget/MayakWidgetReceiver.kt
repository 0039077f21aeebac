/*
 * Receives the widget's system broadcasts and forwards them to its single MayakGlanceWidget
 * instance.
 */
package ru.dalsavel.mayachok.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class MayakWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MayakGlanceWidget()
}
