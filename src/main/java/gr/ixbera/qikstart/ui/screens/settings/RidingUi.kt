/*
 * Immutable snapshot of riding settings for the settings screen; defaults give all toggles off, no
 * pillion names and no calibration, so RidingUi() is a valid empty state.
 */
package gr.ixbera.qikstart.ui.screens.settings

import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import gr.ixbera.qikstart.domain.scoring.RideCalibration
import gr.ixbera.qikstart.domain.scoring.RideScoring

data class RidingUi(
    val config: AutoEndConfig = AutoEndConfig(),
    val indicatorEnabled: Boolean = false,
    val keepScreenOn: Boolean = false,
    val liveCarEstimate: Boolean = false,
    val weatherEnabled: Boolean = false,
    val pillionNames: List<String> = emptyList(),
    val scoring: RideScoring.ScoringConfig = RideScoring.ScoringConfig(),
    val calibration: RideCalibration.Both? = null,
    val calibrating: Boolean = false,
    val calibrationError: String? = null,
    val batteryExempt: Boolean? = null,
)
