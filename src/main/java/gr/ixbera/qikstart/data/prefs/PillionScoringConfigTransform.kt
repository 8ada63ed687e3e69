package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import gr.ixbera.qikstart.domain.scoring.RideScoring

/**
 * Same fields as ScoringConfigTransform, under the PILLION_ keys so both configs are kept apart.
 */
internal class PillionScoringConfigTransform(private val config: RideScoring.ScoringConfig) {
    /**
     * One edit writes all six values, so readers never see half-updated thresholds.
     */
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        mutablePreferences[SettingsStore.Keys.PILLION_BRAKE_THRESHOLD] = config.brakingThresholdMps2
        mutablePreferences[SettingsStore.Keys.PILLION_ACCEL_THRESHOLD] = config.accelerationThresholdMps2
        mutablePreferences[SettingsStore.Keys.PILLION_ABRUPT_THRESHOLD] = config.abruptnessThresholdMps3
        mutablePreferences[SettingsStore.Keys.PILLION_BRAKE_HALFMARK] = config.brakingHalfMarkRate
        mutablePreferences[SettingsStore.Keys.PILLION_ACCEL_HALFMARK] = config.accelerationHalfMarkRate
        mutablePreferences[SettingsStore.Keys.PILLION_ABRUPT_HALFMARK] = config.abruptnessHalfMarkRate
    }
}
