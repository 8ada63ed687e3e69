package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import gr.ixbera.qikstart.domain.share.PublishCadence

internal class PublishCadenceTransform(private val cadence: PublishCadence) {
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        // Only the seconds value is stored, not the cadence object itself.
        mutablePreferences[SettingsStore.Keys.SHARE_PUBLISH_SECONDS] = cadence.seconds
    }
}
