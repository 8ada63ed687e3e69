/*
 * Builds the Data settings page: a disclosure of what can leave the phone, stored counts, the app
 * lock switch, export, backup restore and the two delete-all actions. DataSettingsScreen collects
 * the SettingsViewModel's state flows, packs them into one DataUi and wires each user action back
 * to a view-model call, all inside AppLockGate. DataSettingsContent is stateless and only lays out
 * cards from that DataUi and the callbacks. Export runs the view model first, which hands its
 * files to shareCsv for the share sheet. Restore is two steps: a picked file is inspected into a
 * RestorePreview, and only confirming that preview restores it.
 */
package gr.ixbera.qikstart.ui.screens.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import gr.ixbera.qikstart.data.repository.DataSummary
import gr.ixbera.qikstart.domain.privacy.NetworkDisclosure
import gr.ixbera.qikstart.ui.components.AppLockGate
import gr.ixbera.qikstart.ui.components.AppLockPolicy
import gr.ixbera.qikstart.ui.components.plural
import gr.ixbera.qikstart.ui.screens.RestorePreview
import gr.ixbera.qikstart.ui.screens.SettingsViewModel
import java.io.File

@Composable
fun DataSettingsScreen(onBack: () -> Unit) {
    // viewModel() returns the instance scoped to the current owner, so recomposition keeps the
    // same view model and its flows.
    val viewModel: SettingsViewModel = viewModel()
    val context = LocalContext.current
    // Each collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so the
    // page shows the latest value again when it returns.
    val summary by viewModel.summary.collectAsStateWithLifecycle()
    val exportMessage by viewModel.exportMessage.collectAsStateWithLifecycle()
    val restore by viewModel.restore.collectAsStateWithLifecycle()
    val restoreMessage by viewModel.restoreMessage.collectAsStateWithLifecycle()
    val resetMessage by viewModel.resetMessage.collectAsStateWithLifecycle()
    val appLock by viewModel.appLock.collectAsStateWithLifecycle()

    // What kind of lock this phone can offer, read once per context.
    val device = remember(context) { AppLockPolicy.read(context) }

    // OpenDocument yields null when the picker is backed out of; only a real URI is sent to
    // inspection, which fills restore or restoreMessage rather than restoring anything.
    val pickBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.inspectBackupUri(uri)
    }

    // The whole page sits behind the app lock when it is switched on.
    AppLockGate(
        lockEnabled = appLock,
        what = "what is stored and what can be exported",
    ) {
        // appLock == true treats anything other than a definite true as off. lockAvailable is
        // worked out synchronously from device here, so this screen always passes true or false.
        DataSettingsContent(
            ui = DataUi(
                summary = summary,
                exportMessage = exportMessage,
                restore = restore,
                restoreMessage = restoreMessage,
                resetMessage = resetMessage,
                appLock = appLock == true,
                lockAvailable = AppLockPolicy.method(device) != AppLockPolicy.Method.NONE,
                lockUnavailableReason = AppLockPolicy.unavailableReason(device),
            ),
            onBack = onBack,
            onExport = { viewModel.export { files -> shareCsv(context, files) } },
            onPickBackup = { pickBackup.launch(arrayOf("application/json", "*/*")) },
            onConfirmRestore = viewModel::confirmRestore,
            onCancelRestore = viewModel::cancelRestore,
            onDeleteRides = { viewModel.deleteAllRides() },
            onDeleteFuel = { viewModel.deleteAllFuel() },
            onAppLockChange = viewModel::setAppLock,
        )
    }
}

@Composable
fun DataSettingsContent(
    ui: DataUi,
    onBack: () -> Unit,
    onExport: () -> Unit,
    onPickBackup: () -> Unit,
    onConfirmRestore: () -> Unit,
    onCancelRestore: () -> Unit,
    onDeleteRides: () -> Unit,
    onDeleteFuel: () -> Unit,
    onAppLockChange: (Boolean) -> Unit = {},
) {
    // Cards are stacked top to bottom in this order, with CardGap between each pair. The same
    // onExport reaches both the Export card and the delete confirms, so "Export first" runs the
    // very same export.
    SettingsSubpage(title = "Data", onBack = onBack) {
        // The disclosure card body only points to where the switches live; the items themselves
        // come from NetworkDisclosure.
        SettingsCard(
            title = "What leaves this phone",
            body = "Everything here is off unless you switch it on. The switches are on Riding (weather, car estimate) and on the ride screen itself (sharing).",
        ) { whatLeavesContent() }
        CardGap()
        // Counts of what is stored on this phone.
        SettingsCard(title = "On this phone") { onThisPhoneContent(ui) }
        CardGap()
        // ui.lockAvailable picks which of the three states AppLockCard shows; onAppLockChange
        // defaults to a no-op, so callers that omit it get a switch that does nothing.
        AppLockCard(
            on = ui.appLock,
            available = ui.lockAvailable,
            unavailableReason = ui.lockUnavailableReason,
            onChange = onAppLockChange,
        )
        CardGap()
        // The export message appears under the button once the view model sets it, and it stays
        // until the view model changes it.
        SettingsCard(
            title = "Export",
            body = "A copy of your rides, stops and top-ups. The phone keeps its own. The files are written to a temporary folder, handed to whichever app you pick, and deleted on the next launch \u2014 and by \"Delete all rides\".",
        ) { exportContent(onExport, ui) }
        CardGap()
        // Both the inspected preview and any restore message come from the view model. Picking,
        // confirming and cancelling only call back; this card keeps no state of its own.
        BackupCard(
            preview = ui.restore,
            message = ui.restoreMessage,
            onPick = onPickBackup,
            onConfirm = onConfirmRestore,
            onCancel = onCancelRestore,
        )
        CardGap()
        ResetCard(
            summary = ui.summary,
            onDeleteRides = onDeleteRides,
            onDeleteFuel = onDeleteFuel,
            onExport = onExport,
            message = ui.resetMessage,
        )
    }
}

/** The network disclosure: the lead statement, then each thing that can leave the phone. */
@Composable
private fun ColumnScope.whatLeavesContent() {
    // The lead statement always comes first, and each line after it gets a 6 dp gap above.
    SettingsStatement(NetworkDisclosure.LEAD)
    NetworkDisclosure.LINES.forEach {
        Spacer(Modifier.height(6.dp))
        SettingsNote(it)
    }
}

/** Counts of stored rides, samples and fuel entries, plus a note on what survives an update. */
@Composable
private fun ColumnScope.onThisPhoneContent(ui: DataUi) {
    // All three counts come from one DataSummary, so they describe the same snapshot.
    Text(
        "${plural(ui.summary.rides, "ride")} recorded, " +
            "${plural(ui.summary.samples, "sample")}, " +
            "${plural(ui.summary.fuelEntries, "fuel top-up")} logged.",
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(6.dp))
    SettingsNote("Updating in place keeps your rides; only an uninstall wipes them.")
}

/** Export button, followed by the last export message when there is one. */
@Composable
private fun ColumnScope.exportContent(onExport: () -> Unit, ui: DataUi) {
    Button(onClick = onExport, modifier = Modifier.fillMaxWidth()) { Text("Export data…") }
    // With no message, nothing follows the button, not even the spacer.
    ui.exportMessage?.let {
        Spacer(Modifier.height(8.dp))
        SettingsNote(it)
    }
}

/**
 * The app lock switch. While the phone is still being checked a note is shown;
 * when the phone has no lock to ask for, the switch is replaced by the reason.
 */
@Composable
private fun AppLockCard(
    on: Boolean,
    available: Boolean?,
    unavailableReason: String?,
    onChange: (Boolean) -> Unit,
) {
    SettingsCard(
        title = "Lock the history",
        body = "Off by default. When it is on, Android asks for your fingerprint, your face or your screen lock before it shows the ride history, the saved destinations or this page.",
    ) {
        // A tri-state Boolean chooses the content: null means still checking, false shows why
        // there is no lock, and true shows the switch.
        when (available) {
            // Still waiting for the answer.
            null -> SettingsNote("Checking whether this phone has a lock set up\u2026")
            false -> {
                // When the policy gives no reason, a generic sentence is shown so the statement is
                // never empty.
                SettingsStatement(unavailableReason ?: "This phone cannot ask for a lock.")
                Spacer(Modifier.height(6.dp))
                SettingsNote("The app is not locked in the meantime: a door with no key would shut the history out of reach rather than keep it safe.")
            }
            else -> SettingsToggle(
                label = "Ask for my phone's lock",
                checked = on,
                onCheckedChange = onChange,
                note = "Recording a ride is never behind this \u2014 START and STOP stay one tap away, gloves or not. This covers the history, the destinations and the screens that can export or delete them.",
            )
        }
    }
}

/**
 * The backup restore surface.
 *
 * Without an inspected file it offers a picker. With one it describes the file
 * and either offers to restore it or lists why it cannot be restored.
 */
@Composable
private fun BackupCard(
    preview: RestorePreview?,
    message: String?,
    onPick: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // A message, when present, shows above both the picker and the preview, so an inspection
    // failure stays visible next to the button to try again.
    SettingsCard(
        title = "Backup and restore",
        body = "The export above writes readable CSVs AND a file called qikstart-backup.json. Only the second one can be put back - the CSVs cannot carry the settings, the bike or your saved destinations, so restoring from them is impossible.",
    ) {
        message?.let {
            SettingsStatement(it)
            Spacer(Modifier.height(10.dp))
        }
        // With nothing inspected yet, only the picker is shown; the early return skips all the
        // preview layout below.
        if (preview == null) {
            OutlinedButton(onClick = onPick, modifier = Modifier.fillMaxWidth()) {
                Text("Choose a backup file")
            }
            return@SettingsCard
        }
        Text(
            text = "This file holds: ${preview.description}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // A blank version string leaves out the "Written by" note entirely.
        preview.file.appVersion.takeIf { it.isNotBlank() }?.let { version ->
            SettingsNote("Written by app version $version.")
        }
        // This note only informs and does not block restore; canRestore below is what decides
        // whether Restore is offered.
        if (preview.predatesDestinations) {
            Spacer(Modifier.height(6.dp))
            SettingsNote("This file was written before saved destinations were included in a backup, so it cannot restore them. The saved destinations already on this phone are kept exactly as they are.")
        }
        Spacer(Modifier.height(8.dp))
        // A restorable file shows what it will replace in the error colour, then a red Restore
        // button. Otherwise each problem is listed and no Restore button appears.
        if (preview.canRestore) {
            Text(
                text = preview.replaces,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) { Text("Restore") }
        } else {
            Text(
                text = "This file cannot be restored:",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))
            preview.problems.forEach { SettingsNote("  - $it") }
        }
        Spacer(Modifier.height(8.dp))
        // Cancel is shown in both branches, so an inspected file can always be dropped to get back
        // to the picker.
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
            Text("Cancel")
        }
    }
}

/** The two destructive actions: delete all rides and delete all fuel top-ups, each behind a confirm. */
@Composable
private fun ResetCard(
    summary: DataSummary,
    onDeleteRides: () -> Unit,
    onDeleteFuel: () -> Unit,
    onExport: () -> Unit,
    message: String?,
) {
    // Which confirm is up.
    var confirmRides by remember { mutableStateOf(false) }
    // Each flag drives its own AlertDialog below. They live in remember, not the view model, so an
    // open confirm is kept across recomposition only.
    var confirmFuel by remember { mutableStateOf(false) }
    val errorColor = MaterialTheme.colorScheme.error

    SettingsCard(
        title = "Reset",
        body = "A test ride is stored exactly like a real one, so this is how the tests come back out again. There is no undo, and the phone is the only copy.",
    ) {
        Text(
            text = "${plural(summary.rides, "ride")} recorded, ${plural(summary.samples, "sample")}",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(6.dp))
        // The button is disabled at zero rides, so the confirm can never be opened for an empty
        // history.
        OutlinedButton(
            onClick = { confirmRides = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = summary.rides > 0,
        ) { Text("Delete all rides", color = errorColor) }

        Spacer(Modifier.height(12.dp))

        Text(
            text = "${plural(summary.fuelEntries, "fuel top-up")} logged",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(6.dp))
        // The fuel button follows the same rule with summary.fuelEntries.
        OutlinedButton(
            onClick = { confirmFuel = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = summary.fuelEntries > 0,
        ) { Text("Delete all fuel top-ups", color = errorColor) }

        Spacer(Modifier.height(10.dp))
        SettingsNote("Your bike, your settings, your service book and any ride still recording are kept.")
        // Shown in the primary colour, not the error colour, beneath the kept-items note.
        message?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }

    // The dialogs sit outside SettingsCard, so they are drawn as windows above the page and not
    // inside the card's column.
    if (confirmRides) {
        AlertDialog(
            onDismissRequest = { confirmRides = false },
            title = { Text("Delete ${plural(summary.rides, "ride")}?") },
            text = {
                Text(
                    "This permanently removes ${plural(summary.rides, "ride")} and their ${plural(summary.samples, "route sample")}. There is no undo and no backup \u2014 the phone is the only place this exists. If there is any chance you want them, export first; you can come back and delete after.",
                )
            },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Export first does not clear confirmRides, so the dialog stays open and the
                    // user can still delete after the share sheet returns.
                    TextButton(onClick = onExport) {
                        Text("Export first")
                    }
                    // The flag is cleared before the delete runs, so the dialog closes even while
                    // the view model is still working.
                    TextButton(onClick = {
                        confirmRides = false
                        onDeleteRides()
                    }) { Text("Delete", color = errorColor) }
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRides = false }) { Text("Cancel") }
            },
        )
    }
    // Same structure as the rides confirm, but the text names only the fuel log, and confirming
    // calls onDeleteFuel.
    if (confirmFuel) {
        AlertDialog(
            onDismissRequest = { confirmFuel = false },
            title = { Text("Delete ${plural(summary.fuelEntries, "fuel top-up")}?") },
            text = { Text("This permanently removes the fuel log. There is no undo and no backup.") },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = onExport) {
                        Text("Export first")
                    }
                    TextButton(onClick = {
                        confirmFuel = false
                        onDeleteFuel()
                    }) { Text("Delete", color = errorColor) }
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmFuel = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Hands the CSV files to the Android share sheet through the app's
 * FileProvider. Files that cannot be turned into a content URI are skipped.
 */
fun shareCsv(context: Context, files: List<File>) {
    // The authority is the package name plus ".fileprovider" and has to match the provider
    // declared in the manifest, or every getUriForFile call fails.
    val authority = "${context.packageName}.fileprovider"
    // getUriForFile throws for a file outside the provider's configured paths; runCatching turns
    // that into null and mapNotNull drops it. Of three files with one outside those paths, two are
    // shared.
    val uris = files.mapNotNull { file ->
        runCatching { FileProvider.getUriForFile(context, authority, file) }.getOrNull()
    }
    // With no shareable URIs, no chooser is opened at all and the call returns quietly.
    if (uris.isEmpty()) return

    // ACTION_SEND_MULTIPLE carries the URIs as a list in EXTRA_STREAM, which is why they are
    // copied into an ArrayList.
    val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        type = "text/csv"
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        putExtra(Intent.EXTRA_SUBJECT, "QikStart export")
        // Without this grant, the chosen app could not open the content URIs, because the provider
        // is not open to other apps.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser asks every time, so no default app is remembered for this export.
    context.startActivity(Intent.createChooser(intent, "Export QikStart data"))
}
