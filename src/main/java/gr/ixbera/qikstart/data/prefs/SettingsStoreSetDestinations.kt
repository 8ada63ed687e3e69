package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import gr.ixbera.qikstart.data.prefs.SettingsStore.Keys
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Replace the whole destination list with its JSON encoding, so an empty list stores "[]" and
 * keeps the key.
 */
internal fun applySetDestinations(
    preferences: MutablePreferences,
    presets: List<DestinationPreset>,
) {
    preferences[Keys.DESTINATIONS] = Json.encodeToString(ListSerializer(DestinationPreset.serializer()), presets)
}
