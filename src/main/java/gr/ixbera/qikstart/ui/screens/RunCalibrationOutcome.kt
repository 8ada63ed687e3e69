package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.scoring.RideCalibration
import gr.ixbera.qikstart.domain.scoring.RideScoring

internal class RunCalibrationOutcome(private val model: SettingsViewModel, private val config: RideScoring.ScoringConfig) {
    /**
     * Both calibrations run over the same inputs, read once from trips.
     */
    suspend fun run(): RideCalibration.Both = RideCalibration.runBoth(model.container.trips.calibrationInputs(), config)
}
