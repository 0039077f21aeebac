/*
 * Draws the widget as one centered, bold line of text on a box that fills the widget. hasValidData
 * chooses both the background color and the text color. A tap anywhere starts MainActivity through
 * an explicit intent.
 */
package ru.dalsavel.mayachok.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import ru.dalsavel.mayachok.MainActivity

/** The widget's one line; a tap opens the app. Without valid data it is shown greyed. */
@Composable
fun WidgetContent(context: Context, displayText: String, hasValidData: Boolean) {
    // The click is set on the full-size box, so the whole widget is the tap target, not just the
    // text.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(if (hasValidData) Color(0xFF1B5E20) else Color(0xFFE0E0E0))
            .clickable(actionStartActivity(Intent(context, MainActivity::class.java))),
        contentAlignment = Alignment.Center
    ) {
        // Glance text styles take a ColorProvider rather than a plain Color, hence the wrapper.
        Text(
            text = displayText,
            style = TextStyle(
                color = ColorProvider(if (hasValidData) Color.White else Color(0xFF424242)),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}
