/*
 * Renders a long, fixed explanatory page and gates the rest of the app behind it until onboarding
 * is finished. `OnboardingScreen` lays out an outer full-screen column holding a weighted,
 * scrolling column: an optional Skip button, the title and intro, text sections, and a full-width
 * Start button at the very end. The private helpers `Section`, `Para`, `Permission` and `Bullet`
 * each emit sibling elements with their own spacing, so they only stack correctly inside that
 * scrolling `Column`. `OnboardingGate` chooses between a bare backdrop, the onboarding page and
 * the app from a nullable flag. It always layers `FirstRideBackgroundPrompt` on top of whichever
 * one it shows.
 */
package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.ui.components.LiveryBackdrop
import gr.ixbera.qikstart.ui.theme.amber

/**
 * These headings are top-level public constants, so code outside this file can read them.
 * `ONBOARDING_TITLE` heads this screen and `HOW_IT_WORKS_LABEL` is the About row that opens it.
 */
const val ONBOARDING_TITLE = "How QikStart works"
const val HOW_IT_WORKS_LABEL = "How QikStart works"
/**
 * The intro is joined with `+` from string literals only, which keeps the result a compile-time
 * constant that `const val` accepts.
 */
const val ONBOARDING_INTRO =
    "QikStart records your motorcycle rides on this phone. This page is what you need to know before " +
        "the first one: what it does, what it asks permission for, where your data goes, how to keep it " +
        "recording, how to get the data out, and what it cannot do. You never have to read it again — " +
        "it is under Settings → About whenever you want it."
const val ONBOARDING_START = "Start"
const val WHAT_IT_DOES = "What QikStart does"
const val PERMISSIONS = "What it asks permission for, and why"
const val WHERE_DATA_LIVES = "Where your data lives"
const val BATTERY = "Battery, and keeping a ride recording"
const val GETTING_DATA_OUT = "Getting your data out"
const val CANNOT_DO = "What QikStart cannot do"

/** [onSkip] is null during first-launch onboarding, where the screen pads itself out of the system bars. */
@Composable
fun OnboardingScreen(
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
    onSkip: (() -> Unit)? = null,
) {
    // `safeDrawingPadding` is added only when `onSkip` is null. When a skip callback is supplied,
    // no inset padding is applied here, and any inset handling has to arrive through `modifier`.
    Column(
        modifier
            .fillMaxSize()
            .then(if (onSkip == null) Modifier.safeDrawingPadding() else Modifier),
    ) {
        // `weight(1f)` gives this column all the height left in the outer column, and
        // `verticalScroll` lets the content run taller than that. Because the padding comes after
        // `verticalScroll`, it sits inside the scrolled content and moves with it. The Start
        // button is inside this column, so it is reached only by scrolling to the end.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 6.dp, end = 20.dp),
        ) {
            // This is the same `onSkip` test that switches off `safeDrawingPadding`, so one
            // parameter decides both the inset mode and whether Skip appears.
            if (onSkip != null) {
                TextButton(onSkip) { Text("Skip") }
                Spacer(Modifier.height(2.dp))
            }
            // The title and intro come before any `Section`. The first `Section` then adds its own
            // 22dp gap below the intro.
            Text(
                ONBOARDING_TITLE,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                ONBOARDING_INTRO,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Each `Section` call inserts a 22dp gap and a heading, then runs its body lambda
            // directly in this column, so the body's `Para`, `Permission` or `Bullet` calls become
            // siblings of the title.
            Section(WHAT_IT_DOES) {
                Para(
                    "It records your rides using your phone's sensors: GPS for where and how fast, " +
                        "the accelerometer for lean and hard braking or hard acceleration, and a timestamp " +
                        "for when. That is all."
                )
                Para(
                    "Every ride ends up as three files: a .fit file for Garmin Connect, a .gpx file for " +
                        "other phone map apps, and a .csv file for your own spreadsheet."
                )
                Para("It does not guess which gear you are in. The bike is a dumb plant — no logging API, no network — and the phone is not in the engine room, so it senses motion and reports that, and nothing more.")
            }

            // Each `Permission` entry shows its title in amber above a description in the variant
            // colour, which sets it apart from the plain `Para` text used in the other sections.
            Section(PERMISSIONS) {
                Permission(
                    title = "Location — always allowed",
                    description = "QikStart needs location access granted as \"All the time\". The app has " +
                        "to keep capturing GPS while the screen is off, while your earbud button is " +
                        "controlling Spotify, and while another app such as Garmin Connect is on screen.",
                )
                Permission(
                    title = "Color & monochrome camera profiles",
                    description = "QikStart's standalone camera records HDR1080p H.265 video with these two " +
                        "dynamic-range profiles. Once either one maps to a private channel that really " +
                        "encodes, the app unlocks both and hides unsupported choices.",
                )
                Permission(
                    title = "Nearby devices — Bluetooth, optional",
                    description = "Only if you pair a Bluetooth button, mount, or external sensor. " +
                        "Discoverable devices are filtered to the allow-list in " +
                        "res/xml/device_filter.xml, not presented as a generic device picker.",
                )
                Permission(
                    title = "Notifications — optional",
                    description = "Without them, pre-ride safety checks and mid-ride status do not " +
                        "appear; camera recovery stays available from inside the app.",
                )
                Permission(
                    title = "Physical activity — harmless warning only",
                    description = "The motion-sensor framework can mention this, but QikStart does not " +
                        "use your step counter, activity recognition, or heart-rate data.",
                )
            }

            Section(WHERE_DATA_LIVES) {
                Para(
                    "On this phone. All of it — the rides, the raw 50 Hz sensor data, the screen-event " +
                        "log, and a temporary live-feed file that exists only while you record. There is no " +
                        "account and no sign-in, so there is nothing to close. The raw data is kept only for " +
                        "bike files whose export failed, and only until that succeeds."
                )
                Para(
                    "Alex's server does not exist. Nothing here is sent anywhere, because nothing is " +
                        "built on this phone to send it. You can export your data whenever you want, from the " +
                        "Home or map overflow menu. On Android 11 and later, each ride still asks where to " +
                        "save the three files; older Android writes a new folder in Downloads/QikStart."
                )
                Para(
                    "The video, when you record it, is separate from all of the above. Each recording is " +
                        "encoded and saved to Downloads/QikStart on this phone as soon as it stops. QikStart " +
                        "never holds more than one recording open at a time."
                )
                Para(
                    "From Settings → Storage it can export your data as JSON in two formats: Nora's own " +
                        "backup that a second phone can import back in, or a QikStart-specific dump for data " +
                        "work. The whole database always comes out; year, month, or a date range only selects " +
                        "which rides' rows ride in that file."
                )
            }

            Section(BATTERY) {
                Para(
                    "QikStart asks Android to let it recover camera recording, but Android can revoke the " +
                        "exemption at any time. If a camera recovery notification appears, tap it to return " +
                        "to the app and manually restart recording; the recovery notification is hidden until " +
                        "then."
                )
                Para(
                    "That is the \"record with this slot\" warning at the top of the map, and it is also " +
                        "in Settings → Storage. The alternative is not a graceful end: the phone freezes " +
                        "the recording for a few seconds and then kills it. QikStart cannot be allowed to " +
                        "disappear in the middle of a ride without telling you — not once, ever. If it is " +
                        "killed, the next launch looks for the open file and unsynced samples, tells you " +
                        "what it recovered, and gives ride history a Final recovered build. It does not relabel notes."
                )
                Para(
                    "The phone vendors then custom-kill apps that look close enough like a classic Android app"
                )
            }

            Section(GETTING_DATA_OUT) {
                Para(
                    "Home and the map overflow menu export the three bike-computer files as a group, using " +
                        "the system's save dialog on Android 11 and later. On older Android, Nora writes the " +
                        "same group into Downloads/QikStart."
                )
                Para(
                    "Settings → Storage → backup = Nora's own backup export; → data dump = the " +
                        "QikStart-specific dump for data work. Expand the dump scope only when you need a " +
                        "smaller file. A backup can always rebuild player profiles and DSC maps afterwards."
                )
                Para(
                    "The bike files are the best export for strava.com, which takes FIT, and for " +
                        "Google Fit, which takes GPX. There is no automatic upload to any of them, and never " +
                        "will be: QikStart has no internet permission, no account, and no cloud of its own " +
                        "to upload from."
                )
                Para(
                    "The **.fit** file is produced by hand, to the official Profile v21.247. " +
                        "**CRC-16 is validated against real Garmin FIT files imported into Strava and " +
                        "Google Fit — Strava parsed both.**"
                )
                Para(
                    "For the rest: the **.gpx** is streamed by XmlPullParser (1.4), and the **.csv** is " +
                        "per sample, with the live-feed file sharing its format **version** but not its " +
                        "columns or its file extension."
                )
            }

            Section(CANNOT_DO) {
                // `Bullet` adds no spacer after itself; the 6dp bottom padding inside its modifier
                // is the only gap between consecutive bullets.
                Bullet(
                    "It cannot tell you which gear you are in — the throttle is not on any wire we can read."
                )
                Bullet(
                    "It cannot show you anything on your handlebars. The head-up display is the head " +
                        "unit's, not the bike's."
                )
                Bullet(
                    "It cannot see the rest of your loadout. Your stereo, your comms and your luggage " +
                        "are invisible to us; three of your assists are not."
                )
                Bullet(
                    "It cannot and will not try to make you exceed your vehicle's speed limit — not " +
                        "for your insurance's sake, not because the gates say so. QikStart never " +
                        "sends a command to anything that could."
                )
                Bullet("It does not upload anything, anywhere — because there is nowhere to upload to.")
                Bullet(
                    "It cannot do any of the above while Android's battery exemption is off — and the first time it cannot, it stops and tells you."
                )
            }

            // The 26dp spacer above the button and the 40dp one below it keep the button off the
            // last bullet and off the bottom edge once the page is scrolled to the end.
            Spacer(Modifier.height(26.dp))
            // `onStart` is passed straight to `onClick` with no wrapping here. The 60dp height and
            // explicit primary colours make this the most prominent element on the page.
            Button(
                onClick = onStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                Text(ONBOARDING_START)
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Shows a plain backdrop while the onboarding flag is still unknown, the onboarding screen until
 * it is done, and the app after that. Start also kicks off [permissions.start].
 */
@Composable
fun OnboardingGate(
    onboardingDone: Boolean?,
    onStart: () -> Unit,
    permissions: FirstRidePermissions,
    app: @Composable () -> Unit,
) {
    // A `Box` is used so the prompt composed after the `when` is stacked above whichever branch is
    // chosen.
    Box(Modifier.fillMaxSize()) {
        // The `when` covers all three values of `Boolean?` (null, false and true), so exactly one
        // branch is always composed.
        when (onboardingDone) {
            // While the flag is still null, only the backdrop is drawn, so neither the onboarding
            // text nor the app appears before the stored state is known.
            null -> Box(Modifier.fillMaxSize()) { LiveryBackdrop() }
            // In a `Box`, later children are drawn over earlier ones, so `OnboardingScreen` sits
            // on top of the backdrop.
            false -> Box(Modifier.fillMaxSize()) {
                LiveryBackdrop()
                // The lambda calls the caller's `onStart` first and `permissions.start()` second.
                // No `onSkip` is passed, so the screen applies `safeDrawingPadding` itself.
                OnboardingScreen(onStart = {
                    onStart()
                    permissions.start()
                })
            }
            // Once onboarding is done, the app content is composed alone, with no backdrop under
            // it.
            true -> app()
        }
        // This runs regardless of the flag, including while it is null, and being the last child
        // it is drawn above every branch.
        FirstRideBackgroundPrompt(permissions)
    }
}

/**
 * The colour is read from `MaterialTheme` rather than fixed, so it follows the current colour
 * scheme and can only be called during composition.
 */
@Composable
fun sectionHeadingColor(): Color = MaterialTheme.colorScheme.onSurfaceVariant

/**
 * `Section` does not wrap its content in a layout of its own; it emits a spacer, heading, spacer
 * and body into the caller's layout. Inside the scrolling column, each heading therefore sits 22dp
 * below the previous content and 8dp above its body.
 */
@Composable
private fun Section(title: String, body: @Composable () -> Unit) {
    Spacer(Modifier.height(22.dp))
    Text(
        title,
        color = sectionHeadingColor(),
        style = MaterialTheme.typography.titleLarge
    )
    Spacer(Modifier.height(8.dp))
    body()
}

/**
 * Each paragraph is followed by an 8dp spacer, so consecutive paragraphs sit 8dp apart. A section
 * ending in `Para` leaves 8 + 22 = 30dp before the next heading.
 */
@Composable
private fun Para(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(8.dp))
}

/**
 * The 2dp spacer above and 10dp below give two adjacent `Permission` entries a 12dp gap, while the
 * title and description inside one entry have no gap between them.
 */
@Composable
private fun Permission(title: String, description: String) {
    Spacer(Modifier.height(2.dp))
    Text(title, color = amber, style = MaterialTheme.typography.bodyMedium)
    Text(
        description,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
    Spacer(Modifier.height(10.dp))
}

/**
 * The text is prefixed with a bullet and two spaces inside the same `Text`, so a long item wraps
 * under its first word's line start rather than with a hanging indent.
 */
@Composable
private fun Bullet(text: String) {
    Text(
        "•  $text",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(bottom = 6.dp),
    )
}
