/*
 * Keeps the home-screen widgets in step with the stored local state. The system update broadcast
 * reads the store off the main thread and passes the result to update, which other code can also
 * call directly. Rendering builds one RemoteViews for every placed widget. It holds a status text
 * from widgetLines, alert colours when any line is overdue, and up to four quick-action buttons. A
 * null state shows only the sign-in prompt, with no title and no buttons.
 */
package ua.ixtedex.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ua.ixtedex.IxtedexApp
import ua.ixtedex.R
import ua.ixtedex.domain.widgetLines
import ua.ixtedex.reminders.LocalState
import ua.ixtedex.reminders.doneIntent
import ua.ixtedex.reminders.openAppIntent

// Кнопки рядка швидких дій — до 4, у порядку виводу
internal val BUTTONS = listOf(
    R.id.widget_quick_1, R.id.widget_quick_2, R.id.widget_quick_3, R.id.widget_quick_4,
)

class IxtedexWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val app = context.applicationContext as IxtedexApp
        // goAsync keeps the broadcast alive while the coroutine reads the store. finish sits in
        // finally so it is released even if read or update throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                update(app, app.store.read())
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        /** Перемальовує всі розміщені віджети за поточним станом. */
        fun update(context: Context, state: LocalState?) {
            val manager = AppWidgetManager.getInstance(context)
            // Ids are looked up here, not taken from onUpdate, so a direct call with no broadcast
            // still reaches every placed widget.
            val ids = manager.getAppWidgetIds(ComponentName(context, IxtedexWidget::class.java))
            // With no widget placed, nothing is rendered.
            if (ids.isEmpty()) return
            manager.updateAppWidget(ids, render(context, state))
        }

        private fun render(context: Context, state: LocalState?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget)
            views.setOnClickPendingIntent(R.id.widget_root, openAppIntent(context))

            val lines = state?.let {
                widgetLines(it.types, Instant.now(), ZoneId.systemDefault())
            } ?: emptyList()
            val text = when {
                state == null -> "Увійдіть у Крихту"
                else -> lines.joinToString("\n") { it.text }
            }
            // A state with no lines gives empty text and hides the whole card. The signed-out
            // prompt is never empty, so the card shows then.
            val shown = text.isNotEmpty()

            views.setViewVisibility(R.id.widget_card, if (shown) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.widget_title, if (state == null) View.GONE else View.VISIBLE)
            views.setTextViewText(R.id.widget_since, text)

            // Є прострочене — підсвічуються і текст, і фон картки
            val alert = lines.any { it.overdue }
            views.setTextColor(
                R.id.widget_since,
                context.getColor(if (alert) R.color.widget_alert else R.color.widget_text),
            )
            views.setInt(
                R.id.widget_card,
                "setBackgroundResource",
                if (alert) R.drawable.widget_card_alert else R.drawable.widget_card,
            )

            // Рядок швидких дій — до 4 кнопок для швидких і не прихованих типів
            val quick = state?.types.orEmpty().filter { it.quick && !it.hidden }
            views.setViewVisibility(
                R.id.widget_quick_row,
                if (quick.isEmpty()) View.GONE else View.VISIBLE,
            )
            // Every slot is set on each render, so a slot shown earlier is hidden again once it
            // has no type. With 6 quick types only the first 4 appear. With 2, slots 3 and 4 are
            // GONE.
            BUTTONS.forEachIndexed { index, buttonId ->
                val type = quick.getOrNull(index)
                views.setViewVisibility(buttonId, if (type == null) View.GONE else View.VISIBLE)
                if (type != null) {
                    views.setTextViewText(buttonId, "${type.icon} ${type.name}")
                    // The click intent comes from doneIntent for this button's type id, so each
                    // button acts on its own type.
                    views.setOnClickPendingIntent(buttonId, doneIntent(context, type.id))
                }
            }
            return views
        }
    }
}
