package gr.ixbera.qikstart.data.prefs

import gr.ixbera.qikstart.domain.scoring.RideScoring
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The pillion rider's scoring config, read from the pillion keys. Separate from
 * the user's [userRideScoring].
 *
 * Null until the pillion's braking half-mark rate has been saved; the presence of
 * that field marks the saved set. Other unset values fall back to the defaults.
 */
val SettingsStore.pillionRideScoring: Flow<RideScoring.ScoringConfig?>
    get() = data.map { prefs ->
        prefs[SettingsStore.Keys.PILLION_BRAKE_HALFMARK]?.let {
            // Reached only once the braking half-mark rate is saved. Without it the result stays
            // null even when other pillion keys hold values.
            val defaults = RideScoring.ScoringConfig()
            // The braking half-mark rate always comes from the saved key, never a default. The
            // other fields fall back one by one.
            RideScoring.ScoringConfig(
                brakingThresholdMps2 = prefs[SettingsStore.Keys.PILLION_BRAKE_THRESHOLD] ?: defaults.brakingThresholdMps2,
                accelerationThresholdMps2 = prefs[SettingsStore.Keys.PILLION_ACCEL_THRESHOLD]
                    ?: defaults.accelerationThresholdMps2,
                abruptnessThresholdMps3 = prefs[SettingsStore.Keys.PILLION_ABRUPT_THRESHOLD]
                    ?: defaults.abruptnessThresholdMps3,
                brakingHalfMarkRate = it,
                accelerationHalfMarkRate = prefs[SettingsStore.Keys.PILLION_ACCEL_HALFMARK]
                    ?: defaults.accelerationHalfMarkRate,
                abruptnessHalfMarkRate = prefs[SettingsStore.Keys.PILLION_ABRUPT_HALFMARK]
                    ?: defaults.abruptnessHalfMarkRate,
            )
        }
    }
