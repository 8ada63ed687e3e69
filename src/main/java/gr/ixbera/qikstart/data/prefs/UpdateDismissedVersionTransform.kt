package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class UpdateDismissedVersionTransform(private val versionCode: Int) {
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        // Replaces any earlier dismissed version; only one version code is kept.
        mutablePreferences[SettingsStore.Keys.UPDATE_DISMISSED_VERSION] = versionCode
    }
}
