/*
 * Publishes one dynamic launcher shortcut per quick type, and can clear them all again. Each
 * shortcut uses the type id both as its shortcut id and as the intent extra that QuickAddActivity
 * reads. Its icon is drawn at run time from the type's emoji and its sticker color.
 */
package ua.ixtedex.quickadd

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.quickTypes
import ua.ixtedex.reminders.EXTRA_TYPE_ID
import ua.ixtedex.ui.theme.Nursery

// Launcher shortcuts, one per quick type, each opening QuickAddActivity.
fun updateQuickShortcuts(
    context: Context,
    types: List<EventType>,
) {
    // setDynamicShortcuts replaces the whole published set, so a type dropped from quickTypes
    // loses its shortcut on the next call. Shortcut intents must carry an action, which is why
    // ACTION_VIEW is set.
    val shortcuts =
        quickTypes(types).map { type ->
            ShortcutInfoCompat
                .Builder(context, type.id)
                .setShortLabel(type.name)
                .setLongLabel("${type.name} зараз")
                .setIcon(stickerIcon(type.icon, Nursery.sticker(type.order).toArgb()))
                .setIntent(
                    Intent(context, QuickAddActivity::class.java)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra(EXTRA_TYPE_ID, type.id),
                ).build()
        }
    ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
}

fun removeQuickShortcuts(context: Context) {
    ShortcutManagerCompat.removeAllDynamicShortcuts(context)
}

// The type's emoji on its sticker color, as an adaptive launcher icon.
private fun stickerIcon(
    emoji: String,
    color: Int,
): IconCompat {
    val size = ICON_PX
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(color)
    val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // On the 216-pixel square this gives about 78 px; the launcher masks the outer edge of
            // an adaptive bitmap, so the glyph stays near the middle.
            textSize = size * 0.36f
            textAlign = Paint.Align.CENTER
        }
    // Centers the glyph vertically. Ascent is negative, so subtracting half of descent plus ascent
    // moves the baseline down; with ascent −70 and descent 18, y = 108 + 26 = 134.
    val y = size / 2f - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(emoji, size / 2f, y, paint)
    return IconCompat.createWithAdaptiveBitmap(bitmap)
}

private const val ICON_PX = 216
