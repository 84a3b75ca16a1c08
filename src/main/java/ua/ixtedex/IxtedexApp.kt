/*
 * Application subclass that builds the Firestore client, the auth and family repositories, and the
 * reminder services as lazy properties shared by the whole process. Touching families first
 * creates db, so the cache settings are in place before any query. Reminders combines store,
 * scheduler and notifier and passes each new list of days to the widget.
 */
package ua.ixtedex

import android.app.Application

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.PersistentCacheSettings

import ua.ixtedex.data.AuthRepository
import ua.ixtedex.data.FamilyRepository
import ua.ixtedex.reminders.AlarmScheduler
import ua.ixtedex.reminders.Notifier
import ua.ixtedex.reminders.ReminderStore
import ua.ixtedex.reminders.Reminders
import ua.ixtedex.widget.IxtedexWidget

// Holding object for the app's repositories and reminder services, each built lazily on first use.
class IxtedexApp : Application() {

    val db: FirebaseFirestore by lazy {
        // Settings are applied inside the same lazy initializer, so no caller can reach the
        // instance before they are set, which Firestore requires.
        FirebaseFirestore.getInstance().apply {
            // Persistent on-device cache with no size limit.
            firestoreSettings = FirebaseFirestoreSettings.Builder()
                .setLocalCacheSettings(
                    PersistentCacheSettings.newBuilder().setSizeBytes(-1L).build()
                )
                .build()
        }
    }
    val auth: AuthRepository by lazy { AuthRepository(FirebaseAuth.getInstance()) }
    val families: FamilyRepository by lazy { FamilyRepository(db) }

    val store: ReminderStore by lazy { ReminderStore(this) }
    val scheduler: AlarmScheduler by lazy { AlarmScheduler(this) }
    val notifier: Notifier by lazy { Notifier(this) }

    // The reminder lifecycle; it refreshes the widget itself whenever the reminders change.
    val reminders: Reminders by lazy {
        // The callback passes the application itself as the widget's context.
        Reminders(store, scheduler, notifier) { days ->
            IxtedexWidget.update(this, days)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Only the notifier is built at startup; every other service waits for its first access.
        notifier.ensureChannel()
    }
}
