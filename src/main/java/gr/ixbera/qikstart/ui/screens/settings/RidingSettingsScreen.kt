/*
 * Builds the Riding settings page. An entry composable collects each riding setting from the
 * shared SettingsViewModel as lifecycle-aware state, bundles them into one RidingUi value and
 * passes it, with the model's setters, to a stateless content composable. That composable stacks a
 * fixed sequence of cards. The editing cards keep their text as local state keyed on the incoming
 * value, so a new value from the model resets the fields, and only a Save press sends parsed
 * values back. Battery exemption is the one value not held by the model: it is asked of the
 * platform and asked again on every resume.
 */
package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import gr.ixbera.qikstart.domain.scoring.RideCalibration
import gr.ixbera.qikstart.domain.scoring.RideScoring
import gr.ixbera.qikstart.ui.screens.SettingsViewModel

@Composable
fun RidingSettingsScreen(onBack: () -> Unit) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // model and its flows survive recomposition and configuration changes.
    val model: SettingsViewModel = viewModel()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // nothing is read from these flows while the screen is in the background.
    val config by model.config.collectAsStateWithLifecycle()
    val indicatorEnabled by model.indicatorEnabled.collectAsStateWithLifecycle()
    val keepScreenOn by model.keepScreenOn.collectAsStateWithLifecycle()
    val liveCarEstimate by model.liveCarEstimate.collectAsStateWithLifecycle()
    val weatherEnabled by model.weatherEnabled.collectAsStateWithLifecycle()
    val pillionNames by model.pillionNames.collectAsStateWithLifecycle()
    val scoringConfig by model.scoringConfig.collectAsStateWithLifecycle()
    val calibration by model.calibration.collectAsStateWithLifecycle()
    val calibrating by model.calibrating.collectAsStateWithLifecycle()
    val calibrationError by model.calibrationError.collectAsStateWithLifecycle()

    val context = LocalContext.current

    // Exemption state is not ours to set — the user changes it in the system dialog (or page)
    // we hand off to. So it is read, not cached: re-read every time the screen comes back into
    // view, which is exactly when the user returns from that hand-off.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The MutableState itself is kept, not a delegated property, so the observer lambda below can
    // write to it. Keying on context re-queries the platform if the context changes.
    val batteryExempt = remember(context) { mutableStateOf(BatteryOptimisation.isExempt(context)) }
    // Keyed on both owner and context: if either changes, onDispose removes the old observer
    // before a new one is added. If the owner is already resumed when the observer is added,
    // Lifecycle replays ON_RESUME at once, so the status is read a second time straight away.
    DisposableEffect(lifecycleOwner, context) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    batteryExempt.value = BatteryOptimisation.isExempt(context)
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without this removal the observer, and the context it captures, would stay registered
        // after the screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // RidingSettingsContent takes only plain values and callbacks, so it can be composed without a
    // SettingsViewModel.
    RidingSettingsContent(
        ui =
            RidingUi(
                config = config,
                indicatorEnabled = indicatorEnabled,
                keepScreenOn = keepScreenOn,
                liveCarEstimate = liveCarEstimate,
                weatherEnabled = weatherEnabled,
                pillionNames = pillionNames,
                scoring = scoringConfig,
                calibration = calibration,
                calibrating = calibrating,
                calibrationError = calibrationError,
                // null = the platform could not answer.
                batteryExempt = batteryExempt.value,
            ),
        onBack = onBack,
        onSaveAutoEnd = model::saveConfig,
        onIndicatorEnabled = model::setIndicatorEnabled,
        onKeepScreenOn = model::setKeepScreenOn,
        onLiveCarEstimate = model::setLiveCarEstimate,
        onWeatherEnabled = model::setWeatherEnabled,
        onSavePillionNames = model::savePillionNames,
        onSaveScoring = model::saveScoringConfig,
        onRunCalibration = model::runCalibration,
        onApplyTuned = model::applyTuned,
        onRequestBatteryExemption = {
            BatteryOptimisation.open(context)
        },
    )
}

/**
 * Stateless layout of the page. Cards appear in the fixed order below with a CardGap between each
 * pair. The weather and battery callbacks default to no-ops, so a caller that omits them gets
 * controls that do nothing when used.
 */
@Composable
fun RidingSettingsContent(
    ui: RidingUi,
    onBack: () -> Unit,
    onSaveAutoEnd: (AutoEndConfig) -> Unit,
    onIndicatorEnabled: (Boolean) -> Unit,
    onKeepScreenOn: (Boolean) -> Unit,
    onLiveCarEstimate: (Boolean) -> Unit,
    onWeatherEnabled: (Boolean) -> Unit = {},
    onSavePillionNames: (List<String>) -> Unit,
    onSaveScoring: (RideScoring.ScoringConfig) -> Unit,
    onRunCalibration: () -> Unit,
    onApplyTuned: () -> Unit,
    onRequestBatteryExemption: () -> Unit = {},
) {
    SettingsSubpage("Riding", onBack) {
        WhileRidingCard(ui.indicatorEnabled, ui.keepScreenOn, onIndicatorEnabled, onKeepScreenOn)
        CardGap()
        BatteryUnrestrictedCard(
            exempt = ui.batteryExempt,
            onRequest = onRequestBatteryExemption,
        )
        CardGap()
        AutoEndCard(ui.config, onSaveAutoEnd)
        CardGap()
        LiveCarEstimateCard(ui.liveCarEstimate, onLiveCarEstimate)
        CardGap()
        WeatherCardSetting(ui.weatherEnabled, onWeatherEnabled)
        CardGap()
        PillionNamesCard(ui.pillionNames, onSavePillionNames)
        CardGap()
        ScoringCalibrationCard(ui.scoring, onSaveScoring)
        CardGap()
        CalibrationCard(ui.calibration, ui.calibrating, ui.calibrationError, onRunCalibration, onApplyTuned)
    }
}

/**
 * Draws a tri-state status: true, false, or null when the platform gave no answer.
 */
@Composable
private fun BatteryUnrestrictedCard(
    exempt: Boolean?,
    onRequest: () -> Unit,
) {
    SettingsCard(
        title = "Stop Android throttling QikStart",
        body =
            "Android may starve location updates when the screen is off — it puts apps to sleep to " +
                "save battery, and a ride that is recording in your pocket looks like a sleeping app " +
                "to it. When that happens the GPS simply stops arriving: the ride keeps recording with " +
                "a hole in it, which shows on the ride's map afterwards.",
    ) {
        // null = no data, not exemption, so it gets its own wording.
        SettingsStatement(
            when (exempt) {
                true -> "QikStart is already exempt from battery optimisation on this phone, so Android " +
                    "will not throttle it. Nothing to change."

                false -> "QikStart is NOT exempt from battery optimisation on this phone, so Android is " +
                    "free to throttle it while the screen is off."

                null -> "This phone did not report whether QikStart is exempt, so the app cannot say. If " +
                    "a ride loses GPS with the screen off, this is the setting to check."
            },
        )
        // The test is "not true" rather than "false", so the request button and its note also show
        // when the status is unknown (null).
        if (exempt != true) {
            Spacer(Modifier.height(10.dp))
            Button(onClick = onRequest, modifier = Modifier.fillMaxWidth()) {
                Text("Request battery exemption")
            }
            Spacer(Modifier.height(6.dp))
            SettingsNote(
                "Opens Android's own permission dialog for QikStart. If this phone has no such " +
                    "dialog, it opens QikStart's page in system settings instead, where the same " +
                    "choice is under Battery.",
            )
        }
    }
}

/**
 * Both toggles pass the model's values straight through with no local state, so a switch only
 * moves once the model publishes the new value.
 */
@Composable
private fun WhileRidingCard(
    indicatorOn: Boolean,
    keepOn: Boolean,
    onIndicatorEnabled: (Boolean) -> Unit,
    onKeepScreenOn: (Boolean) -> Unit,
) {
    SettingsCard(
        title = "While riding",
        body =
            "A quiet two-note tick once a second while a ride is recording, so you can hear that it " +
                "is still running without looking at the phone. It keeps going with the screen off and " +
                "the app in the background.",
    ) {
        SettingsToggle(
            "Tick while recording",
            indicatorOn,
            onIndicatorEnabled,
            note =
                "It stays quiet during a call, while another app is playing audio, or when the phone is " +
                    "set to total silence — so a silent indicator usually means something else is using the " +
                    "sound, not that it is broken. Off by default, and it stops the moment the ride stops.",
        )
        Spacer(Modifier.height(16.dp))
        SettingsToggle(
            "Keep the screen on",
            keepOn,
            onKeepScreenOn,
            note =
                "Holds the screen awake for as long as a ride is live, including the undo countdown, so " +
                    "the gauges stay readable on the mount. It only applies while the app is on screen — " +
                    "in the background the screen behaves normally, because forcing it on from there would " +
                    "flatten the battery in your pocket for nothing. Off by default; it is the one setting " +
                    "here that costs real battery.",
        )
    }
}

/**
 * Edits the three auto-end limits as text. stationarySeconds is shown and entered in minutes,
 * while the other two fields use the config's own units.
 */
@Composable
private fun AutoEndCard(
    config: AutoEndConfig,
    onSave: (AutoEndConfig) -> Unit,
) {
    // Integer division truncates: 900 s shows as "15", and 90 s would show as "1". Keying every
    // field on config means a new config from the model discards any unsaved edits.
    var stationary by remember(config) { mutableStateOf((config.stationarySeconds / 60).toString()) }
    var distance by remember(config) { mutableStateOf(config.distanceFromStartMetres.toString()) }
    var undo by remember(config) { mutableStateOf(config.undoSeconds.toString()) }

    SettingsCard(
        title = "Automatic end",
        body =
            "A ride ends when you have been stopped this long AND you are this far from where you " +
                "started. You always get an undo. Starting values are a guess - adjust them after a " +
                "week of real rides.",
    ) {
        SettingsField(
            "Stopped for (minutes)",
            stationary,
            KeyboardType.Number,
            { stationary = it },
        )
        SettingsField(
            "Away from start (metres)",
            distance,
            KeyboardType.Number,
            { distance = it },
        )
        SettingsField("Undo window (seconds)", undo, KeyboardType.Number, { undo = it })
        Spacer(Modifier.height(8.dp))
        // Unparsable text, such as an empty field or "1.5", falls back to fixed defaults of 15
        // min, 500 m and 60 s, not to the current values. For example, "0" minutes becomes 0, is
        // clamped up to 60 s, and a distance of "-5" is clamped to 0. copy keeps any other
        // AutoEndConfig fields unchanged.
        Button(
            onClick = {
                onSave(
                    config.copy(
                        stationarySeconds = ((stationary.toIntOrNull() ?: 15) * 60).coerceAtLeast(60),
                        distanceFromStartMetres = (distance.toIntOrNull() ?: 500).coerceAtLeast(0),
                        undoSeconds = (undo.toIntOrNull() ?: 60).coerceAtLeast(0),
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Save")
        }
    }
}

/**
 * A single toggle passed straight through to the model; the card holds no state.
 */
@Composable
private fun LiveCarEstimateCard(
    on: Boolean,
    onChange: (Boolean) -> Unit,
) {
    SettingsCard(
        title = "Car comparison",
        body =
            "Ride screen → 'Beat the car'. Google's estimate is frozen once, when you press START, and " +
                "the ride is measured against that number when you arrive. It is a car, with live " +
                "traffic, driving legally — nothing here is a claim about anyone else on the road. " +
                "Destinations, the places that comparison is made against, are on their own row on the " +
                "Settings list.",
    ) {
        SettingsToggle(
            "Show Google's live estimate while riding",
            on,
            onChange,
            note =
                "Off by default. On, the ride screen shows a faint line with what a car would take right " +
                    "now, refreshed at most once a minute. It never replaces the number frozen at START — " +
                    "the result you get on arrival is always measured against that one.",
        )
    }
}

/**
 * The same pass-through toggle pattern as the car-comparison card.
 */
@Composable
private fun WeatherCardSetting(
    on: Boolean,
    onChange: (Boolean) -> Unit,
) {
    SettingsCard(
        title = "Weather",
        body =
            "The card at the top of the Ride screen: is it a good day to go out? The forecast comes " +
                "from Open-Meteo, which needs no account and no key.",
    ) {
        SettingsToggle(
            "Show the weather card",
            on,
            onChange,
            note =
                "Off by default. On, QikStart sends the phone's rough position — rounded to about a " +
                    "kilometre — to Open-Meteo whenever the Ride screen opens, and draws what comes " +
                    "back. Off, no request is made at all and the card says so. The full list of what " +
                    "leaves the phone is on the Data page.",
        )
    }
}

/**
 * Edits the pillion list as one multi-line text field, one entry per line.
 */
@Composable
private fun PillionNamesCard(
    list: List<String>,
    onSave: (List<String>) -> Unit,
) {
    // Joining with newlines turns ["A", "B"] into two lines. Keying on list resets unsaved text
    // when the saved list changes.
    var text by remember(list) { mutableStateOf(list.joinToString("\n")) }
    // The body text is picked from the saved list, not from the text being edited, so it only
    // changes after a save comes back from the model.
    SettingsCard(
        title = "Pillion names",
        body =
            if (list.isEmpty()) {
                "Empty, so the app will not ask who is on the back when a ride starts. Add a name here " +
                    "and a checkbox appears on the ride screen."
            } else {
                "Ticked on the ride screen when you set off. Rides with a passenger are scored against " +
                    "their own baseline, not against your solo one."
            },
    ) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("One name per line") },
            minLines = 2,
        )
        Spacer(Modifier.height(8.dp))
        // No trimming or filtering happens on this side: "Ann\n\nBob" is sent as three entries,
        // the middle one empty, and an empty field is sent as a single empty string.
        Button(onClick = { onSave(text.split("\n")) }, modifier = Modifier.fillMaxWidth()) {
            Text("Save")
        }
    }
}

/**
 * Edits the six scoring thresholds as text built with Double.toString, so 2.5 shows as "2.5".
 */
@Composable
private fun ScoringCalibrationCard(
    config: RideScoring.ScoringConfig,
    onSave: (RideScoring.ScoringConfig) -> Unit,
) {
    var brake by remember(config) { mutableStateOf(config.brakingThresholdMps2.toString()) }
    var accel by remember(config) { mutableStateOf(config.accelerationThresholdMps2.toString()) }
    var abrupt by remember(config) { mutableStateOf(config.abruptnessThresholdMps3.toString()) }
    var brakeHalf by remember(config) { mutableStateOf(config.brakingHalfMarkRate.toString()) }
    var accelHalf by remember(config) { mutableStateOf(config.accelerationHalfMarkRate.toString()) }
    var abruptHalf by remember(config) { mutableStateOf(config.abruptnessHalfMarkRate.toString()) }

    SettingsCard(
        title = "Riding score calibration",
        body =
            "What counts as hard. These were measured from two real rides, so treat them as a starting " +
                "point rather than a truth - after a few weeks of rides they can be tightened. The score " +
                "is worked out fresh each time you open a ride, so a change here applies to every ride " +
                "already recorded.",
    ) {
        SettingsField("Hard braking above (m/s²)", brake, KeyboardType.Number, { brake = it })
        SettingsField("Hard acceleration above (m/s²)", accel, KeyboardType.Number, { accel = it })
        SettingsField("Snatchy above (m/s³)", abrupt, KeyboardType.Number, { abrupt = it })
        Spacer(Modifier.height(6.dp))
        // A half-mark rate is in events per 10 km and is the rate at which that factor scores 50.
        SettingsNote("Half-marks: the rate per 10 km at which a factor scores 50.")
        SettingsField("Braking half-marks at", brakeHalf, KeyboardType.Number, { brakeHalf = it })
        SettingsField("Acceleration half-marks at", accelHalf, KeyboardType.Number, { accelHalf = it })
        SettingsField("Abruptness half-marks at", abruptHalf, KeyboardType.Number, { abruptHalf = it })
        Spacer(Modifier.height(8.dp))
        // Unlike the auto-end card, a field that does not parse keeps the config's current value
        // rather than a fixed default, and there is no range clamping. "3,2" saves as 3.2, ""
        // leaves the value unchanged, and a negative number is passed on as is.
        Button(
            onClick = {
                onSave(
                    config.copy(
                        brakingThresholdMps2 = brake.parseOrDefault(config.brakingThresholdMps2),
                        accelerationThresholdMps2 = accel.parseOrDefault(config.accelerationThresholdMps2),
                        abruptnessThresholdMps3 = abrupt.parseOrDefault(config.abruptnessThresholdMps3),
                        brakingHalfMarkRate = brakeHalf.parseOrDefault(config.brakingHalfMarkRate),
                        accelerationHalfMarkRate = accelHalf.parseOrDefault(config.accelerationHalfMarkRate),
                        abruptnessHalfMarkRate = abruptHalf.parseOrDefault(config.abruptnessHalfMarkRate),
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Save")
        }
    }
}

// Accepts a comma as the decimal separator; anything unparsable keeps the current value.
private fun String.parseOrDefault(default: Double): Double = replace(',', '.').toDoubleOrNull() ?: default

/**
 * Shows the run button, any error, and, once a report exists, the per-group results and an apply
 * button. Running and error state come from the model; this card only draws them.
 */
@Composable
private fun CalibrationCard(
    report: RideCalibration.Both?,
    running: Boolean,
    error: String?,
    onRun: () -> Unit,
    onApply: () -> Unit,
) {
    SettingsCard(
        title = "Calibrate from my rides",
        body =
            "Reads every ride stored on this phone and checks two things: whether the phone has moved " +
                "in its cradle since the last time, and what your own riding actually looks like. " +
                "Nothing leaves the device - there is nowhere for it to go.",
    ) {
        // Disabling the button while running stops a second run from being started on top of the
        // first, and the button shows a spinner in place of its label.
        Button(onClick = onRun, enabled = !running, modifier = Modifier.fillMaxWidth()) {
            if (running) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Reading rides…")
            } else {
                Text("Run calibration")
            }
        }

        // The error is drawn above any results, so an earlier report can still show under a
        // failure message.
        if (error != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                "The calibration could not run: $error",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Returns from the card's content lambda only, not from CalibrationCard, so with no report
        // the card shows just the button and any error.
        val both = report ?: return@SettingsCard
        Spacer(Modifier.height(12.dp))

        // The solo panel only when there are solo rides; the pillion panel always.
        val panels =
            listOfNotNull(
                both.solo.takeIf { it.ridesAnalysed > 0 }?.let { "Solo" to it },
                "With a passenger" to both.pillion,
            )
        // Each panel shows its verdict and how much data it used. With zero solo rides only the
        // passenger panel appears.
        for ((title, calibration) in panels) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(2.dp))
            Text(calibration.verdict, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            SettingsNote("${calibration.ridesAnalysed} ride(s), ${calibration.secondsOfMotion} seconds of motion")
            Spacer(Modifier.height(10.dp))
        }

        // The solo details below are drawn even when the Solo panel was skipped above, so "0
        // ride(s)" can appear here.
        val solo = both.solo
        Spacer(Modifier.height(2.dp))
        Spacer(Modifier.height(10.dp))

        SettingsNote("${solo.ridesAnalysed} ride(s), ${solo.secondsOfMotion} seconds of motion")

        // Each fit shows, for one ride, how far its up and forward axes lie from the axes pooled
        // across rides. "%.1f" uses the default locale, so 2.345 shows as "2.3", or as "2,3" where
        // a comma is the decimal separator.
        if (solo.fits.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            solo.fits.forEach {
                SettingsNote(
                    "Ride ${it.tripId}: up " +
                        "%.1f".format(it.upDegrees) + " deg, forward " +
                        "%.1f".format(it.forwardDegrees) + " deg from the pooled axes",
                )
            }
        }

        // Each spread prints a measured quantity's range and median to one decimal, followed by
        // its unit.
        if (solo.spreads.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            solo.spreads.forEach {
                SettingsNote(
                    "${it.key}: " + "%.1f".format(it.min) + " to " + "%.1f".format(it.max) +
                        " (median " + "%.1f".format(it.median) + ") " + it.unit,
                )
            }
        }

        // The apply button shows if either group has tuned values. If solo is tuned but pillion is
        // not, the shortfall note comes first. If only pillion is tuned, the button shows without
        // a note.
        if (solo.tuned != null || both.pillion.tuned != null) {
            Spacer(Modifier.height(6.dp))
            if (both.pillion.tuned == null) {
                SettingsNote(
                    "The pillion baseline needs ${both.pillionRidesShort} more ride(s) with a passenger " +
                        "before it can be built. Until then a pillion ride is scored against the app's " +
                        "starting numbers, not against your solo scale.",
                )
                Spacer(Modifier.height(8.dp))
            }
            // onApply takes no arguments, so which tuned values are written to scoring is left to
            // the callback.
            Button(onClick = onApply, modifier = Modifier.fillMaxWidth()) {
                Text("Apply to scoring")
            }
        }
    }
}
