package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import gr.ixbera.qikstart.domain.scoring.RideScoring

/**
 * Mirrors PillionScoringConfigTransform; a new ScoringConfig field needs a key in both.
 */
internal class ScoringConfigTransform(private val config: RideScoring.ScoringConfig) {
    /**
     * One edit writes all six values, so readers never see half-updated thresholds.
     */
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        mutablePreferences[SettingsStore.Keys.SCORE_BRAKE_THRESHOLD] = config.brakingThresholdMps2
        mutablePreferences[SettingsStore.Keys.SCORE_ACCEL_THRESHOLD] = config.accelerationThresholdMps2
        mutablePreferences[SettingsStore.Keys.SCORE_ABRUPT_THRESHOLD] = config.abruptnessThresholdMps3
        mutablePreferences[SettingsStore.Keys.SCORE_BRAKE_HALFMARK] = config.brakingHalfMarkRate
        mutablePreferences[SettingsStore.Keys.SCORE_ACCEL_HALFMARK] = config.accelerationHalfMarkRate
        mutablePreferences[SettingsStore.Keys.SCORE_ABRUPT_HALFMARK] = config.abruptnessHalfMarkRate
    }
}
