package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import gr.ixbera.qikstart.data.prefs.SettingsStore.Keys

/**
 * Store whether the screen stays on, overwriting any earlier value.
 */
internal fun applySetKeepScreenOn(
    preferences: MutablePreferences,
    on: Boolean,
) {
    preferences[Keys.KEEP_SCREEN_ON] = on
}
