package gr.ixbera.qikstart.data.prefs

import gr.ixbera.qikstart.domain.scoring.RideScoring
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The rider's scoring config from the score keys; unset values fall back to the defaults. */
val SettingsStore.userRideScoring: Flow<RideScoring.ScoringConfig>
    get() = data.map { prefs ->
        val defaults = RideScoring.ScoringConfig()
        // Each field falls back on its own, so a partly saved set mixes saved and default values.
        // For example, if only the braking threshold is saved, the other five fields keep their
        // defaults.
        RideScoring.ScoringConfig(
            brakingThresholdMps2 = prefs[SettingsStore.Keys.SCORE_BRAKE_THRESHOLD] ?: defaults.brakingThresholdMps2,
            accelerationThresholdMps2 = prefs[SettingsStore.Keys.SCORE_ACCEL_THRESHOLD] ?: defaults.accelerationThresholdMps2,
            abruptnessThresholdMps3 = prefs[SettingsStore.Keys.SCORE_ABRUPT_THRESHOLD] ?: defaults.abruptnessThresholdMps3,
            brakingHalfMarkRate = prefs[SettingsStore.Keys.SCORE_BRAKE_HALFMARK] ?: defaults.brakingHalfMarkRate,
            accelerationHalfMarkRate = prefs[SettingsStore.Keys.SCORE_ACCEL_HALFMARK] ?: defaults.accelerationHalfMarkRate,
            abruptnessHalfMarkRate = prefs[SettingsStore.Keys.SCORE_ABRUPT_HALFMARK] ?: defaults.abruptnessHalfMarkRate,
        )
    }
