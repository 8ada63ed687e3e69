package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import gr.ixbera.qikstart.data.prefs.SettingsStore.Keys

/**
 * Store the live car estimate flag, which a restore sets only when present.
 */
internal fun applySetLiveCarEstimate(
    preferences: MutablePreferences,
    on: Boolean,
) {
    preferences[Keys.LIVE_CAR_ESTIMATE] = on
}
