package gr.ixbera.qikstart.ui.screens.settings

import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import gr.ixbera.qikstart.domain.scoring.RideCalibration
import gr.ixbera.qikstart.domain.scoring.RideScoring

/**
 * Every field has a default, so RidingUi() is a complete state with all toggles off. A null
 * batteryExempt keeps an unset value apart from true or false.
 */
public data class RidingUi(
  public val config: AutoEndConfig = AutoEndConfig(),
  public val indicatorEnabled: Boolean = false,
  public val keepScreenOn: Boolean = false,
  public val liveCarEstimate: Boolean = false,
  public val weatherEnabled: Boolean = false,
  public val pillionNames: List<String> = emptyList(),
  public val scoring: RideScoring.ScoringConfig = RideScoring.ScoringConfig(),
  public val calibration: RideCalibration.Both? = null,
  public val calibrating: Boolean = false,
  public val calibrationError: String? = null,
  public val batteryExempt: Boolean? = null,
)
