/*
 * Keeps a single LocalState as a JSON string under one DataStore Preferences key. read takes the
 * current snapshot once, while update decodes, transforms and writes back inside one edit
 * transaction.
 *
 * Declares the "reminders" Preferences DataStore and its single state key. It also adds small
 * mapping and copy helpers for DateReminder and LocalState.
 */
package ua.ixtedex.reminders

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import ua.ixtedex.domain.DateReminder
import ua.ixtedex.domain.TypeSnapshot

/**
 * The delegate gives one shared store for the "reminders" file whichever Context it is read from.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "reminders")

internal val STATE = stringPreferencesKey("state")

/**
 * The reminder's time becomes epoch milliseconds, e.g. 1970-01-01T00:00:01Z maps to 1000.
 */
fun DateReminder.toSnapshot(): DatedSnapshot = DatedSnapshot(id, title, at.toEpochMilli())

/** Returns a copy with [change] applied to the type whose id is [typeId]. */
fun LocalState.withType(typeId: String, change: (TypeSnapshot) -> TypeSnapshot): LocalState =
    copy(types = types.map { if (it.id == typeId) change(it) else it })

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
