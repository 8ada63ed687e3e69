package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit transform that stores whether onboarding has been seen.
 */
internal class OnboardingSeenTransform(private val seen: Boolean) {
    /**
     * Overwrites any earlier value, so passing false clears a previously set flag.
     */
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        mutablePreferences[SettingsStore.Keys.ONBOARDING_SEEN] = seen
    }
}
