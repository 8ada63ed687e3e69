package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label of the calibration card; changes while a calibration run is in progress.
@Composable
internal fun RowScope.CalibrationCardLabel(running: Boolean) {
  // The label depends only on the running flag, so the caller must reset it when a run ends or
  // fails.
  Text(
    text = if (running) "Reading the rides..." else "Run calibration now",
  )
}
