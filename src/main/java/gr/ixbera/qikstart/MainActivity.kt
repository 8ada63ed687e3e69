/*
 * Hosts the app's Compose UI: it reads the shared container from the application, collects the
 * recorder state and keep-screen-on setting as lifecycle-aware state, and feeds both to
 * ScreenAwake.shouldHold before showing the navigation host.
 */
package gr.ixbera.qikstart

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import gr.ixbera.qikstart.domain.recording.ScreenAwake
import gr.ixbera.qikstart.ui.navigation.QikStartNavHost
import gr.ixbera.qikstart.ui.theme.QikStartTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            QikStartTheme {
                val container = (application as QikStartApplication).container
                val recordingState by container.recorder.state.collectAsStateWithLifecycle()
                // The setting counts as off until its flow first emits.
                val keepScreenOn by container.settings.keepScreenOn
                    .collectAsStateWithLifecycle(initialValue = false)
                // Keep the display awake while ScreenAwake says to hold it,
                // based on the recording state and the keep-screen-on setting.
                val view = LocalView.current
                val hold = ScreenAwake.shouldHold(recordingState, keepScreenOn)
                // Keyed on hold, so each change disposes the old effect, clearing the flag, before
                // the new one sets it; leaving composition also clears it.
                DisposableEffect(hold) {
                    view.keepScreenOn = hold
                    onDispose { view.keepScreenOn = false }
                }
                QikStartNavHost()
            }
        }
    }
}
