/*
 * Declares the "reminders" Preferences DataStore and its single state key. It also adds small
 * mapping and copy helpers for DateReminder and LocalState.
 */
package ua.ixtedex.reminders

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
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
