package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.Preferences
import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Auto-end tuning preferences. */
class AutoEndConfigFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<AutoEndConfig> by source.map({ prefs: Preferences ->
    // Missing values fall back to the store's defaults.
    AutoEndConfig(
        // Stored in minutes, passed on in seconds.
        (prefs[SettingsStore.Keys.STATIONARY_MINUTES]
            ?: (store.defaults.stationarySeconds / 60)) * 60,
        prefs[SettingsStore.Keys.DISTANCE_METRES]
            ?: store.defaults.distanceFromStartMetres,
        prefs[SettingsStore.Keys.UNDO_SECONDS]
            ?: store.defaults.undoSeconds,
        // Speed threshold always comes from the defaults.
        store.defaults.stationarySpeedMps,
    )
})
