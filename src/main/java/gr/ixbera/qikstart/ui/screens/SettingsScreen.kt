/*
 * Turns app state into plain-language text and shows it as the settings parent screen.
 * SettingsScreen collects the view model's flows, packs them with a few values read from the
 * system into a SettingsOverview, and hands that to settingsRows. settingsRows builds seven rows,
 * each with a one-line summary from its own formatter. SettingsParentContent draws those rows and
 * reports a tapped row's SettingsPage, which SettingsScreen routes to the matching callback. The
 * restore wording functions are separate, pure string builders that take a RestoreOutcome or a
 * Backup, and the number formatters pin Locale.US so the decimal point never depends on the
 * phone's locale.
 */
package gr.ixbera.qikstart.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import gr.ixbera.qikstart.data.repository.DataSummary
import gr.ixbera.qikstart.data.repository.RestoreOutcome
import gr.ixbera.qikstart.domain.backup.Backup
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.domain.share.PublishCadence
import gr.ixbera.qikstart.ui.components.plural
import java.util.Locale

// --- restore wording ---------------------------------------------------------------------

/** What a finished restore brought in, and what it replaced, in one plain paragraph. */
fun restoreReport(o: RestoreOutcome): String = buildString {
    // Rides, top-ups and settings are always named; each later clause is added only when it
    // applies. For example, 3 rides, 2 top-ups, no service data and 1 destination gives "Restored
    // 3 rides, 2 top-ups and the settings, and 1 saved destination. Replaced N rides." (assuming
    // plural yields "3 rides").
    append("Restored ${plural(o.trips, "ride")}, ${plural(o.fuelEntries, "top-up")} and the settings")
    if (o.serviceRecords > 0) {
        append(", ${plural(o.serviceRecords, "service job")}")
    }
    // The visit count is only a suffix to the service-job clause, so it is checked on its own and
    // can follow directly after the top-ups when no service jobs were restored.
    if (o.serviceSessions > 0) {
        append(" across ${plural(o.serviceSessions, "visit")}")
    }
    // destinationsKept takes precedence over the count: a file without a destinations section
    // leaves the phone's destinations untouched. That case ends its sentence itself, so the
    // branches differ in punctuation.
    if (o.destinationsKept) {
        append(". This file carries no saved destinations — it was written before they were included — so the saved destinations already on this phone were left as they were.")
    } else if (o.destinations > 0) {
        append(", and ${plural(o.destinations, "saved destination")}.")
    } else {
        append(", and no saved destinations: this file carried none.")
    }
    // The leading space lets this sentence follow any of the three destination endings, each of
    // which already ends with a full stop.
    append(" Replaced ${plural(o.ridesReplaced, "ride")}.")
}

/** What restoring [file] would replace on this phone, said before anything is touched. */
fun replacesSummary(currentRides: Int, currentFuel: Int, file: Backup): String {
    // The text is built before anything is touched: current counts come from the caller, and the
    // incoming counts are the list sizes in the Backup.
    val builder = StringBuilder("Restoring replaces everything on this phone with this file: ")
    builder.append("${plural(currentRides, "ride")} here become ${plural(file.trips.size, "ride")}, ")
    builder.append("${plural(currentFuel, "top-up")} here become ${plural(file.fuel.size, "top-up")}, ")
    builder.append("and the motorcycle's details, your settings and the service book come from the file. ")
    val destinations = file.destinations
    // A null destinations list means the file has no such section, so the phone's own destinations
    // are kept. An empty list is different: it replaces them with zero.
    if (destinations == null) {
        builder.append("This file carries no saved destinations, so the ones already here are kept. ")
    } else {
        builder.append("The ${plural(destinations.size, "saved destination")} in the file replace the ones here. ")
    }
    return builder.append("That cannot be undone.").toString()
}

// --- parent view -------------------------------------------------------------------------

/**
 * A parent view: each group on one screen, and what it is set to, in one line. Opening a row
 * goes to that group's own page.
 */
@Composable
fun SettingsScreen(
    onRiding: () -> Unit = {},
    onBike: () -> Unit = {},
    onSharing: () -> Unit = {},
    onDestinations: () -> Unit = {},
    onNotifications: () -> Unit = {},
    onData: () -> Unit = {},
    onAbout: () -> Unit = {},
) {
    // Each state is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED and the last value is kept.
    val viewModel: SettingsViewModel = viewModel()
    val context = LocalContext.current
    val vehicle by viewModel.vehicle.collectAsStateWithLifecycle()
    val garageSize by viewModel.garageSize.collectAsStateWithLifecycle()
    val config by viewModel.config.collectAsStateWithLifecycle()
    val indicatorEnabled by viewModel.indicatorEnabled.collectAsStateWithLifecycle()
    val keepScreenOn by viewModel.keepScreenOn.collectAsStateWithLifecycle()
    val liveCarEstimate by viewModel.liveCarEstimate.collectAsStateWithLifecycle()
    val fastPublish by viewModel.fastPublish.collectAsStateWithLifecycle()
    val destinations by viewModel.destinations.collectAsStateWithLifecycle()
    val lastFuelPrice by viewModel.lastFuelPrice.collectAsStateWithLifecycle()
    val summary by viewModel.summary.collectAsStateWithLifecycle()

    // A Unit key runs this once each time the screen enters composition. It makes sure a vehicle
    // exists and reloads the data summary before the rows read them.
    LaunchedEffect(Unit) {
        viewModel.ensureVehicle()
        viewModel.refreshSummary()
    }

    // Read once per context rather than on every recomposition.
    val notificationsEnabled = remember(context) { notificationsAllowed(context) }

    // Vehicle fields stay null when no vehicle has loaded yet. The row formatters turn those nulls
    // into "not set" or "No bike saved yet." text. The version name and maps-key check are read
    // again on each recomposition.
    val overview = SettingsOverview(
        autoEnd = config,
        indicatorEnabled = indicatorEnabled,
        keepScreenOn = keepScreenOn,
        liveCarEstimate = liveCarEstimate,
        vehicleName = vehicle?.name,
        tankLitres = vehicle?.tankLitres,
        serviceIntervalKm = vehicle?.serviceIntervalKm,
        garageSize = garageSize,
        lastFuelPrice = lastFuelPrice,
        fastPublish = fastPublish,
        destinations = destinations,
        notificationsEnabled = notificationsEnabled,
        summary = summary,
        versionName = installedVersion(context),
        mapsKeyConfigured = mapsKeyConfigured(context),
    )

    // The when covers every SettingsPage used here, so each row maps to exactly one navigation
    // callback.
    SettingsParentContent(rows = settingsRows(overview)) { page ->
        when (page) {
            SettingsPage.RIDING -> onRiding()
            SettingsPage.BIKE -> onBike()
            SettingsPage.SHARING -> onSharing()
            SettingsPage.DESTINATIONS -> onDestinations()
            SettingsPage.NOTIFICATIONS -> onNotifications()
            SettingsPage.DATA -> onData()
            SettingsPage.ABOUT -> onAbout()
        }
    }
}

/**
 * The grouped parent view itself: plain rows, one per group, the group's name and what it is
 * set to. Nothing here reads anything — it shows [rows], whatever produced them.
 */
@Composable
fun SettingsParentContent(rows: List<SettingsRow>, onOpen: (SettingsPage) -> Unit) {
    // Vertical scrolling keeps every row reachable on short screens, because the rows are not a
    // lazy list.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Text("Settings", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            "Grouped by what it changes. Each line is what that group is set to right now.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(14.dp))
        // Rows are drawn in list order, which settingsRows fixes as riding, bike, sharing,
        // destinations, notifications, data, about.
        for (row in rows) {
            SettingsNavRow(row = row, onOpen = { onOpen(row.page) })
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(16.dp))
    }
}

/** One group's row: its title, its one-line summary and a chevron; the whole row opens it. */
@Composable
private fun SettingsNavRow(row: SettingsRow, onOpen: () -> Unit) {
    // Clicks are on the inner Row, so the whole padded area, not just the text, opens the page.
    // The test tag joins a fixed prefix with the page id.
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpen)
                .testTag("settings-row-" + row.page.id)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take the remaining width, so long summaries wrap
            // instead of pushing the chevron off screen.
            Column(Modifier.weight(1f)) {
                Text(row.title, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(2.dp))
                Text(
                    row.summary,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The chevron has no content description because the row's text already says what it
            // opens.
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Each row reuses the page's own title, so a title can only change in SettingsPage. Destinations,
 * notifications and data take just the field they need rather than the whole overview.
 */
fun settingsRows(o: SettingsOverview): List<SettingsRow> = listOf(
    SettingsRow(SettingsPage.RIDING, SettingsPage.RIDING.title, ridingSummary(o)),
    SettingsRow(SettingsPage.BIKE, SettingsPage.BIKE.title, bikeSummary(o)),
    SettingsRow(SettingsPage.SHARING, SettingsPage.SHARING.title, sharingSummary(o)),
    SettingsRow(SettingsPage.DESTINATIONS, SettingsPage.DESTINATIONS.title, destinationsSummary(o.destinations)),
    SettingsRow(
        SettingsPage.NOTIFICATIONS,
        SettingsPage.NOTIFICATIONS.title,
        notificationsSummary(o.notificationsEnabled),
    ),
    SettingsRow(SettingsPage.DATA, SettingsPage.DATA.title, dataSummary(o.summary)),
    SettingsRow(SettingsPage.ABOUT, SettingsPage.ABOUT.title, aboutSummary(o)),
)

/** The headline riding knobs, as the parent row reads them. */
private fun ridingSummary(o: SettingsOverview): String =
    "Auto-end ${wholeMinutes(o.autoEnd.stationarySeconds)} min / ${o.autoEnd.distanceFromStartMetres} m" +
        " · tick ${onOff(o.indicatorEnabled)}" +
        " · screen ${onOff(o.keepScreenOn)}" +
        " · car estimate ${onOff(o.liveCarEstimate)}"

/**
 * A missing or blank name ends the summary early, so tank, service and price are shown only once a
 * bike has a name.
 */
private fun bikeSummary(o: SettingsOverview): String {
    val name = o.vehicleName?.takeIf { it.isNotBlank() }
        ?: return "No bike saved yet."
    val tank = o.tankLitres?.let { litresText(it) } ?: "not set"
    val service = o.serviceIntervalKm?.let { "$it km" } ?: "not set"
    val price = o.lastFuelPrice?.let { "${priceText(it)} €/L" } ?: "not logged yet"
    // The garage count appears only with two or more bikes. For example, name "Tenere", tank 16.0,
    // interval 6000, price 1.8294 and 2 bikes give "Tenere · tank 16 L · service every 6000 km ·
    // last fuel 1.829 €/L · 2 bikes in the garage".
    val more = if (o.garageSize > 1) " · ${o.garageSize} bikes in the garage" else ""
    return "$name · tank $tank · service every $service · last fuel $price$more"
}

private fun sharingSummary(o: SettingsOverview): String {
    // The interval shown is whichever PublishCadence the fast-publish flag selects, so this line
    // follows that enum's values.
    val cadence = if (o.fastPublish) PublishCadence.FAST.seconds else PublishCadence.DEFAULT.seconds
    return "Off unless you tick it, per ride · position every $cadence s · link dies 12 h after the ride"
}

/**
 * The first preset is labelled most recent, so this relies on the list arriving newest first.
 */
private fun destinationsSummary(presets: List<DestinationPreset>): String = when {
    presets.isEmpty() -> "None saved yet."
    presets.size == 1 -> "1 saved · most recent: ${presets.first().name}"
    else -> "${presets.size} saved · most recent: ${presets.first().name}"
}

/** Android's notification permission, reported as it is; null when the phone does not say. */
private fun notificationsSummary(enabled: Boolean?): String = when (enabled) {
    // All three states say the recording notification cannot be turned off here. Only the Android
    // permission state differs between them.
    true -> "Recording notification on · it cannot be switched off from here"
    false -> "Off in Android's settings · a recording ride would have no notification"
    null -> "Not reported by this phone · the recording notification cannot be switched off here"
}

/**
 * The empty case points to what the Data page holds; otherwise both counts are shown, even when
 * one is zero.
 */
private fun dataSummary(summary: DataSummary): String =
    if (summary.isEmpty) "Nothing recorded yet · export, backup and reset live here"
    else "${plural(summary.rides, "ride")} and ${plural(summary.fuelEntries, "top-up")} on this phone"

/** Version, build and whether a maps key is configured. */
private fun aboutSummary(o: SettingsOverview): String =
    "Version ${o.versionName} · build ${o.versionCode} · maps key ${if (o.mapsKeyConfigured) "configured" else "not configured"}"

// --- formatters --------------------------------------------------------------------------

private fun onOff(on: Boolean): String = if (on) "on" else "off"

/**
 * Integer division truncates, so 150 seconds shows as 2 min and anything under 60 seconds shows as
 * 0.
 */
private fun wholeMinutes(seconds: Int): Int = seconds / 60

/** Whole litres without the noise: "7 L", "7.5 L". */
private fun litresText(litres: Double): String =
    if (litres % 1.0 == 0.0) "${litres.toInt()} L" else String.format(Locale.US, "%.1f L", litres)

/** Three decimals, the way a pump price reads: "1.829". */
private fun priceText(price: Double): String = String.format(Locale.US, "%.3f", price)

/** The installed version name, or "unknown" when it cannot be read. */
private fun installedVersion(context: Context): String =
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
        .getOrNull() ?: "unknown"

/** Whether the build's manifest carries the Google Maps key that the ride screen's map needs. */
internal fun mapsKeyConfigured(context: Context): Boolean =
    !runCatching {
        // Any failure, a missing metadata bundle, a missing key or a blank value all count as not
        // configured. Only a non-blank string counts as configured.
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.google.android.geo.API_KEY")
    }.getOrNull().isNullOrBlank()

/** Whether notifications may be posted, or null when that cannot be read. */
internal fun notificationsAllowed(context: Context): Boolean? =
    runCatching { NotificationManagerCompat.from(context).areNotificationsEnabled() }.getOrNull()
