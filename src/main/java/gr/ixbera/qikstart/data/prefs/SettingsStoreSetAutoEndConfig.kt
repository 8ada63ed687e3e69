package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import gr.ixbera.qikstart.data.prefs.SettingsStore.Keys
import gr.ixbera.qikstart.domain.recording.AutoEndConfig

internal fun applySetAutoEndConfig(
    preferences: MutablePreferences,
    config: AutoEndConfig,
) {
    // Whole minutes, rounded down and with no floor of 1 as in restore, so 59 s stores 0.
    preferences[Keys.STATIONARY_MINUTES] = config.stationarySeconds / 60
    preferences[Keys.DISTANCE_METRES] = config.distanceFromStartMetres
    preferences[Keys.UNDO_SECONDS] = config.undoSeconds
}
