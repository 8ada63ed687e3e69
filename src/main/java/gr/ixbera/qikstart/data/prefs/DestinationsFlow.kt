package gr.ixbera.qikstart.data.prefs

import gr.ixbera.qikstart.domain.compare.DestinationPreset
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The saved ride-comparison destinations, stored as one JSON array string. Empty when none saved or unreadable. */
val SettingsStore.destinations: Flow<List<DestinationPreset>>
    get() = prefs.map { preferences ->
        val raw = preferences[SettingsStore.Keys.DESTINATIONS]
        // A missing key means nothing has been saved yet.
        val destinations = if (raw == null) {
            emptyList()
        } else {
            // Decode errors are swallowed, so a corrupt stored string yields no destinations
            // rather than ending every collector.
            runCatching { Json.decodeFromString(ListSerializer(DestinationPreset.serializer()), raw) }
                .getOrDefault(emptyList())
        }
        destinations
    }
