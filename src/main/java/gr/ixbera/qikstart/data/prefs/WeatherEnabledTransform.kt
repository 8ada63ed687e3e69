package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class WeatherEnabledTransform(private val on: Boolean) {
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        // False is stored explicitly rather than removing the key.
        mutablePreferences[SettingsStore.Keys.WEATHER_ENABLED] = on
    }
}
