/*
 * Renders the About settings page as a stateful wrapper over a stateless content composable. The
 * wrapper picks an update checker from the application container, or a default one, and holds two
 * pieces of state: whether a check is running and the last result message. A tap on the update
 * button starts a coroutine that fetches a release and passes it with a fixed number to
 * UpdateRules.decide, then turns the outcome into text. The content composable only draws cards
 * from the values and callbacks it receives.
 */
package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.data.update.UpdateChecker
import gr.ixbera.qikstart.data.update.UpdateRules
import gr.ixbera.qikstart.ui.screens.HOW_IT_WORKS_LABEL
import gr.ixbera.qikstart.ui.screens.mapsKeyConfigured
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The About destination: version row, contextual links, and static notes. Pure Material3.
 */
@Composable
fun AboutSettingsScreen(onBack: () -> Unit, onOpenHowItWorks: () -> Unit = {}) {
    // Both remember blocks below are keyed on this context, so the checker and the maps flag are
    // rebuilt only when the context changes.
    val context = LocalContext.current

    // Falls back to a default checker when the app container isn't available.
    val checker = remember(context) {
        (context.applicationContext as? QikStartApplication)?.container?.updateChecker ?: UpdateChecker()
    }
    // This scope belongs to the composition, so leaving the screen cancels any fetch that is still
    // running.
    val scope = rememberCoroutineScope()
    // Guards against starting a second check while one is in flight.
    var checking by remember { mutableStateOf(false) }
    // Null means no message is shown. It is cleared at the start of each check.
    var updateMessage by remember { mutableStateOf<String?>(null) }

    AboutSettingsContent(
        ui = AboutUi(mapsKeyConfigured = remember(context) { mapsKeyConfigured(context) }),
        onBack = onBack,
        onOpenHowItWorks = onOpenHowItWorks,
        checking = checking,
        updateMessage = updateMessage,
        onCheckForUpdates = {
            if (!checking) {
                // The flag is set before launching, so both the guard above and the disabled
                // button block a repeat tap.
                checking = true
                // Clears the previous result so an old message does not stay on screen during a
                // new check.
                updateMessage = null
                scope.launch {
                    val current = 55
                    // Any failure other than cancellation counts as no release.
                    val release = try {
                        checker.fetch()
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation still propagates. Otherwise the generic catch
                        // below would swallow it and the coroutine would go on to write state.
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    // A failed fetch arrives here as a null release, so decide handles "no
                    // release" and errors the same way.
                    updateMessage = UpdateRules.decide(current, release).words("0.44.0")
                    // Reached only when the coroutine is not cancelled. A cancelled check never
                    // resets the flag, but its remembered state leaves with the composition.
                    checking = false
                }
            }
        },
    )
}

/**
 * Holds no state of its own. The caller owns checking, updateMessage and the update callback.
 */
@Composable
fun AboutSettingsContent(
    ui: AboutUi,
    onBack: () -> Unit,
    onOpenHowItWorks: () -> Unit = {},
    checking: Boolean = false,
    updateMessage: String? = null,
    onCheckForUpdates: () -> Unit = {},
) {
    SettingsSubpage("About", onBack) {
        SettingsCard(
            "Using QikStart",
            "What the app does, what each permission is for, where your data goes, how to keep a " +
                "ride recording and how to get the data out — on one page.",
        ) {
            SettingsLinkRow(HOW_IT_WORKS_LABEL, onOpenHowItWorks)
        }

        CardGap()
        SettingsCard("This build") {
            Text(
                "Installed build: ${ui.versionName} (build ${ui.versionCode})",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))
            // Disabled while a check runs, and the label changes to match.
            TextButton(onClick = onCheckForUpdates, enabled = !checking) {
                Text(if (checking) "Checking…" else "Check for updates")
            }
            // Present only after a check has finished, because the wrapper nulls it when a check
            // starts.
            if (updateMessage != null) {
                Text(
                    updateMessage,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(6.dp))
            SettingsNote(
                "QikStart records a ride on this phone: the gauges, the lean, the score, the " +
                    "fuel and the service book. There is no account, and nothing about your rides " +
                    "is uploaded unless you switch it on.",
            )
        }

        CardGap()
        SettingsCard(
            "Maps",
            "The ride screen's map needs a Google Maps key inside the build. This line says " +
                "whether this build actually carries one.",
        ) {
            // Both the text and its colour depend on the same flag, which the wrapper computes
            // once per context.
            Text(
                if (ui.mapsKeyConfigured) "Maps key: configured"
                else "Maps key: not configured — add MAPS_API_KEY to local.properties and rebuild",
                style = MaterialTheme.typography.labelSmall,
                color = if (ui.mapsKeyConfigured) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }

        CardGap()
        SettingsCard("Where things are") {
            SettingsNote("Fuel tank, reserve, service intervals and tyre pressures are on the Fuel & Service tab.")
            SettingsNote("The companion folder and Gemini key travel inside the JSON export.")
        }
    }
}
