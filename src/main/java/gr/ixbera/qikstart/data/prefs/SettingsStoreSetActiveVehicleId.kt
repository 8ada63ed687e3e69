package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import gr.ixbera.qikstart.data.prefs.SettingsStore.Keys

/**
 * Store the active vehicle id, narrowed to Int to fit the key.
 */
internal fun applySetActiveVehicleId(
    preferences: MutablePreferences,
    id: Long,
) {
    preferences[Keys.ACTIVE_VEHICLE_ID] = id.toInt()
}
