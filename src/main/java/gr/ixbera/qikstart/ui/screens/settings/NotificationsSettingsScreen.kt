/*
 * Reads once whether Android lets the app post notifications and states the result under a fixed
 * explanation of the recording notification. The check is remembered per context, so a change made
 * in Android's settings shows only after the screen is composed again with a new context.
 */
package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import gr.ixbera.qikstart.ui.screens.notificationsAllowed

/** What the recording notification is, and whether Android lets QikStart show it. */
@Composable
fun NotificationsSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val enabled = remember(context) { notificationsAllowed(context) }
    SettingsSubpage("Notifications", onBack) {
        SettingsCard(
            "Recording notification",
            "While a ride records, QikStart shows a notification with pause, resume, stop and undo. " +
                "Android needs it to keep recording in the background, so it cannot be switched off from here.",
        ) {
            SettingsStatement(
                when (enabled) {
                    true -> "Notifications are on for QikStart."
                    false -> "Notifications are off in Android's settings, so a recording ride would have no notification."
                    null -> "This phone does not report whether notifications are on."
                },
            )
        }
    }
}
