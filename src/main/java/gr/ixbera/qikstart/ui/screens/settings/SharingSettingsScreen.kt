/*
 * Renders the Sharing settings page from one fast-publish flag held by SettingsViewModel. The
 * stateful wrapper collects that flag, wraps it in SharingUi and hands a setter down to the
 * stateless content. The content derives every cadence figure it shows from ui.fastPublish through
 * PublishCadence, and the retention figure from ui.retentionHours.
 */
package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import gr.ixbera.qikstart.domain.share.PublishCadence
import gr.ixbera.qikstart.ui.screens.SettingsViewModel

/**
 * Settings → Sharing: the upload cadence, plus a plain account of what the viewer's link shows.
 *
 * There is no per-ride toggle here: sharing is chosen when you start a ride, on the Ride screen.
 */
@Composable
fun SharingSettingsScreen(onBack: () -> Unit) {
    val viewModel: SettingsViewModel = viewModel()
    // Collection follows the screen's lifecycle, so updates pause while it is not visible and the
    // toggle redraws once the view model emits the new flag.
    val fastPublish by viewModel.fastPublish.collectAsStateWithLifecycle()
    // retentionHours is not passed, so this screen always shows ShareRetention.DEFAULT_HOURS.
    val ui = SharingUi(fastPublish = fastPublish)
    // Keyed on the view model, the callback keeps one identity across recompositions instead of a
    // new lambda each time.
    SharingSettingsContent(
        ui = ui,
        onBack = onBack,
        onFastPublish = remember(viewModel) { { viewModel.setFastPublish(it) } },
    )
}

/** Stateless content: every action is a callback, so this renders in isolation. */
@Composable
fun SharingSettingsContent(
    ui: SharingUi,
    onBack: () -> Unit,
    onFastPublish: (Boolean) -> Unit,
) {
    SettingsSubpage(title = "Sharing", onBack = onBack) {
        SettingsCard(
            title = "Live sharing",
            body = "Sharing is chosen per ride, on the Ride screen before you set off, " +
                "and it is off unless you turn it on. Nothing here shares a ride by itself.",
        ) {
            // The switch only shows ui.fastPublish; a tap goes up through onFastPublish, and the
            // switch moves once the collected flag changes.
            SettingsToggle(
                label = "Update every 5 seconds",
                checked = ui.fastPublish,
                onCheckedChange = onFastPublish,
                note = "Off, a shared ride sends its position every 15 seconds. On, every 5 — " +
                    "smoother for whoever is following, and three times the data and battery for the " +
                    "length of the ride. Either way the link shows the name of the bike, never you.",
            )
        }
        // CardGap separates cards, while Gap10 below spaces statements inside one card.
        CardGap()
        // For example, fastPublish true shows PublishCadence.FAST.seconds; false shows
        // PublishCadence.NORMAL.seconds.
        SettingsCard(title = "Sharing default") {
            // There is no stored opt-in default: every ride starts unshared.
            SettingsStatement(
                if (ui.fastPublish) {
                    "Cadence: every ${PublishCadence.FAST.seconds} seconds while a ride is shared."
                } else {
                    "Cadence: every ${PublishCadence.NORMAL.seconds} seconds while a ride is shared."
                },
            )
            Gap10()
            SettingsStatement(
                "Opt-in default: not set. There is no stored default for sharing, so every ride " +
                    "starts unshared and you tick it on the Ride screen when you want it.",
            )
        }
        CardGap()
        SettingsCard(
            title = "The viewer's link",
            body = "What somebody opening your link sees, and for how long.",
        ) {
            // This repeats the cadence choice from the card above, so both cards show the same
            // number of seconds.
            SettingsStatement(
                "One dot, refreshed every ${if (ui.fastPublish) PublishCadence.FAST.seconds else PublishCadence.NORMAL.seconds} seconds, plus the name " +
                    "of the bike. A position older than two minutes is treated as lost, so the map " +
                    "never shows a stale dot as if it were live.",
            )
            Gap10()
            SettingsStatement(
                "When you stop, the room stays viewable for ${ui.retentionHours} hours and is then " +
                    "destroyed by the server on its own. The link does not point at your history — it " +
                    "points at one ride.",
            )
        }
    }
}

@Composable
private fun Gap10() {
    // A fixed 10 dp vertical space between two statements in a card.
    Spacer(Modifier.height(10.dp))
}
