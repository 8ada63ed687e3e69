package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import gr.ixbera.qikstart.data.prefs.SettingsStore.Keys

/** Store whether the app lock is on. */
internal fun applySetAppLock(
    preferences: MutablePreferences,
    on: Boolean,
) {
    // Only this key changes and any earlier value is overwritten.
    preferences[Keys.APP_LOCK] = on
}
