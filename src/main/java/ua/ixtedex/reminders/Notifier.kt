/*
 * Builds and posts the app's notifications: recurring reminders with a mark-done action, one-off
 * dated reminders, alerts about family events, and short-lived confirmations with an undo action.
 * ensureChannel has to run before posting on Android 8 and later, because each notification names
 * one of three channel ids. Every show method checks the notification permission first and returns
 * without posting if it is missing. Notification ids are hash codes of string keys, and the dated,
 * family and undo keys carry distinct prefixes. Posting again with the same key replaces the
 * earlier notification, and the cancel methods rebuild that key to remove it.
 */
package ua.ixtedex.reminders

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import ua.ixtedex.MainActivity
import ua.ixtedex.R
import ua.ixtedex.domain.Event
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.TypeSnapshot
import ua.ixtedex.domain.reminderText
import ua.ixtedex.ui.calendar.formatTime

class Notifier(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    /**
     * Re-creating an existing channel keeps the user's importance and sound settings, so the
     * values below apply only when the channel is first created.
     */
    fun ensureChannel() {
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(
                CHANNEL,
                NotificationManagerCompat.IMPORTANCE_HIGH,
            )
                .setName("Нагадування")
                .build()
        )
        // Тихий канал без звуку й вібрації — для сповіщень із кнопкою скасування.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(
                UNDO_CHANNEL,
                NotificationManagerCompat.IMPORTANCE_HIGH,
            )
                .setName("Швидкі записи")
                .setSound(null, null)
                .setVibrationEnabled(false)
                .build()
        )
        // Default importance means family events do not pop up as heads-up notifications the way
        // reminders do.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(
                FAMILY_CHANNEL,
                NotificationManagerCompat.IMPORTANCE_DEFAULT,
            )
                .setName("Події сім'ї")
                .build()
        )
    }

    /**
     * Before API 33 no runtime permission is needed to post; from API 33 on, POST_NOTIFICATIONS
     * must be granted.
     */
    private fun allowed(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * The text comes from reminderText, using the type's rule, its last event time (null if it has
     * none), now and the device time zone.
     */
    fun show(type: TypeSnapshot, now: Instant) {
        if (!allowed()) return
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("${type.icon} ${type.name}")
            .setContentText(
                reminderText(type.rule, type.lastEventAtMs?.let(Instant::ofEpochMilli), now, ZoneId.systemDefault())
            )
            .setContentIntent(openAppIntent(context))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(0, "Відмітити", doneIntent(context, type.id))
        // The bare type-id hash is used as the id, which is why cancel(typeId) can find this
        // notification.
        manager.notify(type.id.hashCode(), builder.build())
    }

    fun showDated(id: String, title: String) {
        if (!allowed()) return
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("🔔 $title")
            .setContentIntent(openAppIntent(context))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The date: prefix keeps a dated reminder apart from a reminder type that has the same id.
        manager.notify(datedKey(id).hashCode(), notification)
    }

    fun showFamilyEvent(type: EventType, event: Event) {
        if (!allowed()) return
        val notification = NotificationCompat.Builder(context, FAMILY_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("${type.icon} ${type.name}")
            .setContentText("${event.byRole.label} · ${formatTime(event.at, ZoneId.systemDefault())}")
            .setContentIntent(openAppIntent(context))
            .setAutoCancel(true)
            .build()
        // The id is keyed by event, not by type, so two events of one type show as two
        // notifications.
        manager.notify("family:${event.id}".hashCode(), notification)
    }

    /** Сповіщення про запис із кнопкою скасування; зникає само через UNDO_MS. */
    fun showUndo(type: TypeSnapshot, eventId: String) {
        if (!allowed()) return
        // One request code per type plus FLAG_UPDATE_CURRENT means a newer record of the same type
        // overwrites the extras, so undo carries the latest eventId.
        val undo = PendingIntent.getBroadcast(
            context,
            undoKey(type.id).hashCode(),
            Intent(context, UndoReceiver::class.java)
                .putExtra(EXTRA_TYPE_ID, type.id)
                .putExtra(EXTRA_EVENT_ID, eventId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, UNDO_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("${type.icon} ${type.name} записано")
            .setTimeoutAfter(UNDO_MS)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(0, "Скасувати", undo)
            .build()
        manager.notify(undoKey(type.id).hashCode(), notification)
    }

    fun cancelUndo(typeId: String) = manager.cancel(undoKey(typeId).hashCode())

    /**
     * Removes only the notification posted by show; dated, family and undo notifications use
     * prefixed keys.
     */
    fun cancel(typeId: String) = manager.cancel(typeId.hashCode())

    fun cancelAll() {
        manager.cancelAll()
    }
}

private const val CHANNEL = "reminders"
private const val FAMILY_CHANNEL = "family"
private const val UNDO_CHANNEL = "undo"
private const val UNDO_MS = 60_000L

fun datedKey(id: String) = "date:$id"

private fun undoKey(typeId: String) = "undo:$typeId"

fun doneIntent(context: Context, typeId: String): PendingIntent =
    PendingIntent.getBroadcast(
        context,
        typeId.hashCode(),
        Intent(context, DoneReceiver::class.java).putExtra(EXTRA_TYPE_ID, typeId),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

/**
 * Request code 0 and no extras, so every notification shares one PendingIntent that just opens
 * MainActivity.
 */
fun openAppIntent(context: Context): PendingIntent =
    PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE,
    )
