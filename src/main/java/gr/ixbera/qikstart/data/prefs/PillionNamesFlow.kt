package gr.ixbera.qikstart.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/** The saved pillion names (persisted as a JSON array). Empty when none saved or unreadable. */
val SettingsStore.pillionNames: Flow<List<String>>
    get() = prefs.map { preferences ->
        val raw = preferences[SettingsStore.Keys.PILLION_NAMES]
        if (raw == null) {
            emptyList()
        } else {
            // A malformed or non-array stored value falls back to an empty list instead of failing
            // the flow.
            runCatching { Json.decodeFromString<List<String>>(raw) }.getOrDefault(emptyList())
        }
    }
