/*
 * Holds the intent extra keys and timeouts shared by the reminder receivers. It also provides
 * helpers that run receiver work on the IO dispatcher and that reach the application object from
 * any Context.
 */
package ua.ixtedex.reminders

import android.content.BroadcastReceiver
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ua.ixtedex.IxtedexApp

const val EXTRA_BASED_ON = "basedOnMs"
const val EXTRA_EVENT_ID = "eventId"
const val EXTRA_REMINDER_ID = "reminderId"
const val EXTRA_TITLE = "title"
const val EXTRA_TYPE_ID = "typeId"

internal const val LOCAL_WRITE_WAIT_MS = 5_000L
internal const val SERVER_TIMEOUT_MS = 8_000L

/** Runs [block] on the IO dispatcher and keeps the broadcast alive until it finishes. */
internal fun BroadcastReceiver.goAsyncIO(block: suspend () -> Unit) {
    val pending = goAsync()
    CoroutineScope(Dispatchers.IO).launch {
        try {
            block()
        } finally {
            // finish() sits in finally so the pending broadcast is released even when block throws
            // or is cancelled.
            pending.finish()
        }
    }
}

/**
 * The cast throws ClassCastException if the application class is not IxtedexApp.
 */
internal val Context.app: IxtedexApp
    get() = applicationContext as IxtedexApp
