/*
 * Keeps a single LocalState as a JSON string under one DataStore Preferences key. read takes the
 * current snapshot once, while update decodes, transforms and writes back inside one edit
 * transaction.
 */
package ua.ixtedex.reminders

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/** Persists [LocalState] in DataStore Preferences (JSON blob). */
class ReminderStore(private val context: Context) {

    /**
     * Returns null when the key is absent, and the nullable serializer also turns a stored JSON
     * null into null.
     */
    suspend fun read(): LocalState? =
        context.dataStore.data.first()[STATE]?.let { s ->
            Json.decodeFromString(LocalState.serializer().nullable, s)
        }

    /** Applies [transform] to the stored state; a null result removes it. */
    suspend fun update(transform: (LocalState?) -> LocalState?): LocalState? {
        // The result is captured from inside the edit lambda because edit returns the whole
        // Preferences, not the transform's value.
        var result: LocalState? = null
        context.dataStore.edit { prefs ->
            val current = prefs[STATE]?.let { s -> Json.decodeFromString(LocalState.serializer(), s) }
            // transform runs inside DataStore's atomic edit, so concurrent updates run one after
            // another and each sees the previous result.
            result = transform(current)
            val next = result
            if (next != null) {
                prefs[STATE] = Json.encodeToString(LocalState.serializer(), next)
            } else {
                prefs.remove(STATE)
            }
        }
        return result
    }
}
