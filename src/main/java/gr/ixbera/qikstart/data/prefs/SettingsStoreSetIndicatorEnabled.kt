package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import gr.ixbera.qikstart.data.prefs.SettingsStore.Keys

/**
 * Store whether the indicator is on, overwriting any earlier value.
 */
internal fun applySetIndicatorEnabled(
    preferences: MutablePreferences,
    on: Boolean,
) {
    preferences[Keys.INDICATOR_ENABLED] = on
}
