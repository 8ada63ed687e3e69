/*
 * Backs the settings screen by turning stored preferences, the vehicle list, the fuel log and the
 * service book into StateFlows that collect only while observed, staying live for five seconds
 * after the last collector leaves. One-off operations keep their own MutableStateFlows for
 * progress and messages: the calibration sweep, backup restore, export and data deletion. Every
 * write launches on viewModelScope and returns its Job. Restore takes two steps: inspectBackup or
 * inspectBackupUri fills the preview, then confirmRestore applies it or cancelRestore drops it.
 * The row-count summary is read at construction and again after a successful restore or delete.
 */
package gr.ixbera.qikstart.ui.screens

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.data.export.BackupIntake
import gr.ixbera.qikstart.data.local.VehicleEntity
import gr.ixbera.qikstart.data.repository.DataSummary
import gr.ixbera.qikstart.domain.backup.problems
import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import gr.ixbera.qikstart.domain.scoring.RideCalibration
import gr.ixbera.qikstart.domain.scoring.RideScoring
import gr.ixbera.qikstart.domain.service.ServiceBook
import gr.ixbera.qikstart.domain.service.OdometerSuggestion
import gr.ixbera.qikstart.domain.service.ServiceItem
import gr.ixbera.qikstart.domain.share.PublishCadence
import gr.ixbera.qikstart.ui.components.plural
import gr.ixbera.qikstart.ui.screens.settings.ServiceDueUi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws ClassCastException if the Application is not a QikStartApplication, so the
     * view model can only be built inside this app.
     */
    private val container = (app as QikStartApplication).container

    /**
     * Shows only the first vehicle in the list. It is null both before the first emission and when
     * no vehicle is stored.
     */
    val vehicle = container.vehicles.observeAll()
        .map { it.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Collects observeAll separately from the vehicle flow above. It reads 0 until the first list
     * arrives.
     */
    val garageSize = container.vehicles.observeAll()
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Reads a default AutoEndConfig until the recorder emits, so the screen can briefly show
     * defaults rather than the saved values.
     */
    val config: StateFlow<AutoEndConfig> = container.recorder.observeConfig()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AutoEndConfig())

    /**
     * Like the other toggles here, this reads false until the stored value loads.
     */
    val indicatorEnabled: StateFlow<Boolean> = container.settings.indicatorEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val keepScreenOn: StateFlow<Boolean> = container.settings.keepScreenOn
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /** Live-ride publish cadence as a fast toggle. Any cadence other than FAST maps to false. */
    val fastPublish: StateFlow<Boolean> =
        container.settings.publishCadence.map { it == PublishCadence.FAST }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Reads a default ScoringConfig until the stored one loads. runCalibration reads the store
     * directly and does not use this value.
     */
    val scoringConfig: StateFlow<RideScoring.ScoringConfig> = container.settings.scoringConfig
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RideScoring.ScoringConfig())

    /** The last calibration sweep, null before one has run (this session). */
    private val _calibration = MutableStateFlow<RideCalibration.Both?>(null)
    val calibration: StateFlow<RideCalibration.Both?> = _calibration.asStateFlow()
    /** True while the sweep runs on a worker thread. */
    private val _calibrating = MutableStateFlow(false)
    val calibrating: StateFlow<Boolean> = _calibrating.asStateFlow()
    /** Set when the sweep could not run. */
    private val _calibrationError = MutableStateFlow<String?>(null)
    val calibrationError: StateFlow<String?> = _calibrationError.asStateFlow()

    /** A backup that has been read but not yet restored - awaiting explicit confirmation. */
    private val _restore = MutableStateFlow<RestorePreview?>(null)
    val restore: StateFlow<RestorePreview?> = _restore.asStateFlow()
    /** Outcome of the last restore attempt (success report, or why it was refused/failed). */
    private val _restoreMessage = MutableStateFlow<String?>(null)
    val restoreMessage: StateFlow<String?> = _restoreMessage.asStateFlow()

    /** Saved pillion names. */
    val pillionNames = container.settings.pillionNames
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val liveCarEstimate = container.settings.liveCarEstimate
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val weatherEnabled = container.settings.weatherEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /** The app lock - null until the stored choice has loaded. */
    val appLock = container.settings.appLock
        .map<Boolean, Boolean?> { it }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val destinations = container.destinations.all
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Most recent pump price (null = no fuel logged yet). */
    val lastFuelPrice = container.fuel.observeAll()
        .map { value -> value.maxByOrNull { it.filledAtEpochMs }?.pricePerLitre }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    /** What is due for this bike. */
    val serviceDue = container.serviceBook.observeLog()
        .map { data ->
            ServiceDueUi(
                ServiceBook.summarise(data.items, data.records, data.currentOdometerKm, System.currentTimeMillis()),
                data.currentOdometerKm,
                data.latestReading?.atEpochMs,
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ServiceDueUi())
    /**
     * Stays null until refreshOdometerSuggestion runs. Construction does not fill it.
     */
    private val _odometerSuggestion = MutableStateFlow<OdometerSuggestion?>(null)
    val odometerSuggestion: StateFlow<OdometerSuggestion?> = _odometerSuggestion.asStateFlow()

    /**
     * Stays null until the first export. It then holds progress, the result or the failure text.
     */
    private val _exportMessage = MutableStateFlow<String?>(null)
    val exportMessage: StateFlow<String?> = _exportMessage.asStateFlow()

    /** Current row counts. */
    private val _summary = MutableStateFlow(DataSummary(0, 0, 0))
    /**
     * Reads zeros until the refresh started in init succeeds.
     */
    val summary: StateFlow<DataSummary> = _summary.asStateFlow()
    /** Outcome of the last delete (null until one has run). */
    private val _resetMessage = MutableStateFlow<String?>(null)
    val resetMessage: StateFlow<String?> = _resetMessage.asStateFlow()

    init { refreshSummary() }

    /**
     * Each setter launches its write and returns the Job, so callers may join it or ignore it.
     */
    fun setIndicatorEnabled(on: Boolean): Job =
        viewModelScope.launch { container.settings.setIndicatorEnabled(on) }

    fun setKeepScreenOn(on: Boolean): Job =
        viewModelScope.launch { container.settings.setKeepScreenOn(on) }

    fun setFastPublish(fast: Boolean): Job =
        viewModelScope.launch { container.settings.setPublishCadence(PublishCadence.of(fast)) }

    /** Persist the scoring config. */
    fun saveScoringConfig(config: RideScoring.ScoringConfig): Job =
        viewModelScope.launch { container.settings.setScoringConfig(config) }

    /** Run the calibration sweep for solo and pillion rides on a worker thread. */
    fun runCalibration(): Job = viewModelScope.launch {
        // The busy flag goes up and any old error is cleared before work starts, so the UI never
        // shows a stale error beside a running sweep.
        _calibrating.value = true
        _calibrationError.value = null
        // Takes a single snapshot of the stored config. Later edits do not affect a sweep already
        // running.
        val config = container.settings.scoringConfig.first()
        // The inputs are loaded and both sweeps run on the IO dispatcher. Any exception lands in
        // onFailure.
        runCatching { withContext(Dispatchers.IO) { RideCalibration.runBoth(container.trips.calibrationInputs(), config) } }
            .onSuccess { _calibration.value = it }
            .onFailure { e ->
                _calibration.value = null
                // Falls back to the exception class name when there is no message, so the error
                // text is never null once a failure happens.
                _calibrationError.value = e.message ?: e.javaClass.simpleName
            }
        // Runs after success and failure alike, so the busy flag always drops.
        _calibrating.value = false
    }

    // Restore takes text; a picked Uri is turned into text through BackupIntake first.

    /** Read a backup and show what it holds; a broken file is refused before it can matter. */
    fun inspectBackup(text: String): Job = viewModelScope.launch {
        // Clears the last outcome so old text does not sit beside a new preview.
        _restoreMessage.value = null
        // Decoding runs off the main thread. Any exception it throws becomes the "could not be
        // read" message.
        runCatching { withContext(Dispatchers.IO) { container.backup.decode(text) } }
            .onSuccess { backup ->
                _restore.value = RestorePreview(
                    file = backup,
                    description = container.backup.describe(backup),
                    problems = backup.problems(),
                    currentRides = container.reset.summary().rides,
                    currentFuel = container.reset.summary().fuelEntries,
                )
            }
            .onFailure { e ->
                _restore.value = null
                // A failed read also drops any earlier preview, so confirmRestore cannot apply a
                // file other than the one just picked.
                _restoreMessage.value = "That file could not be read: ${e.message ?: e.javaClass.simpleName}"
            }
    }

    /** Read a picked file through BackupIntake and preview it, or show why it was refused. */
    fun inspectBackupUri(uri: Uri): Job = viewModelScope.launch {
        // Read errors such as exceptions from the resolver become a Refused with the same wording
        // that inspectBackup uses for decode failures.
        _restoreMessage.value = null
        val intake = runCatching { withContext(Dispatchers.IO) { readBackupIntake(uri) } }
            .getOrElse { e ->
                BackupIntake.Refused(
                    reason = "That file could not be read: ${e.message ?: e.javaClass.simpleName}",
                )
            }
        // The Text branch calls inspectBackup, which launches its own coroutine in viewModelScope.
        // The Job returned here can therefore finish before decoding does.
        when (intake) {
            is BackupIntake.Refused -> {
                _restore.value = null
                _restoreMessage.value = intake.reason
            }
            is BackupIntake.Text -> inspectBackup(intake.text)
        }
    }

    /**
     * Called on the IO dispatcher by inspectBackupUri. It can throw, and the caller turns that
     * into a Refused.
     */
    private fun readBackupIntake(uri: Uri): BackupIntake {
        val resolver = getApplication<Application>().contentResolver
        // Size is optional; any failure while querying it is ignored.
        val size = runCatching {
            // Only the SIZE column is requested, so it is column 0. The size is null when there is
            // no row, the value is null, or the query throws.
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
                }
        }.getOrNull()
        // A null stream from the resolver is refused with its own message. Exceptions from
        // openInputStream go up to the caller instead.
        val stream = resolver.openInputStream(uri)
            ?: return BackupIntake.Refused("That file could not be opened.")
        // Hands the open stream and the size to BackupIntake.read. The size may be null.
        return BackupIntake.read(stream, size)
    }

    /** Replace the stored data with the previewed backup, once it has no problems. */
    fun confirmRestore(): Job = viewModelScope.launch {
        // Does nothing when no preview is pending.
        val preview = _restore.value ?: return@launch
        // Refuses again here even if the UI offered the button, so a backup with problems is never
        // restored.
        if (preview.problems.isNotEmpty()) return@launch
        _restoreMessage.value = "Restoring..."
        // Restore runs on the IO dispatcher. Any exception keeps the preview, so the user can
        // retry or cancel.
        runCatching { withContext(Dispatchers.IO) { container.backup.restore(preview.file) } }
            .onSuccess { outcome ->
                _restore.value = null
                // The preview is cleared first, and the counts are re-read after the report is set
                // so the summary matches the restored data.
                _restoreMessage.value = restoreReport(outcome)
                refreshSummary()
            }
            .onFailure { e ->
                _restoreMessage.value =
                    "Nothing was changed - the restore failed and rolled back: " +
                    (e.message ?: e.javaClass.simpleName)
            }
    }

    /**
     * Runs synchronously with no coroutine, clearing both the preview and any outcome text.
     */
    fun cancelRestore() {
        _restore.value = null
        _restoreMessage.value = null
    }

    /** Adopt the tuned configs from the last calibration, separately for solo and pillion rides. */
    fun applyTuned(): Job = viewModelScope.launch {
        // Does nothing until a sweep has succeeded.
        val cal = _calibration.value ?: return@launch
        // Solo and pillion are applied separately, each only when its tuned config is non-null.
        // One side can change while the other stays as it was.
        cal.solo.tuned?.let { container.settings.setScoringConfig(it) }
        cal.pillion.tuned?.let { container.settings.setPillionScoringConfig(it) }
    }

    fun savePillionNames(names: List<String>): Job =
        viewModelScope.launch { container.settings.setPillionNames(names) }

    fun setLiveCarEstimate(on: Boolean): Job =
        viewModelScope.launch { container.settings.setLiveCarEstimate(on) }

    /**
     * The return type is inferred as the launched Job.
     */
    fun setWeatherEnabled(on: Boolean) = viewModelScope.launch {
        container.settings.setWeatherEnabled(on)
    }

    fun setAppLock(on: Boolean) = viewModelScope.launch {
        container.settings.setAppLock(on)
    }

    fun refreshOdometerSuggestion(): Job = viewModelScope.launch {
        // Computed for the current time. Each call replaces the previous suggestion.
        _odometerSuggestion.value = container.serviceBook.odometerSuggestion(System.currentTimeMillis())
    }

    /** Accept a pre-filled odometer value into the reading history. */
    fun addOdometerReading(readingKm: Double): Job = viewModelScope.launch {
        // Makes sure a vehicle row exists before its id is used.
        val vehicleId = container.vehicles.ensureActiveVehicle().id
        // Seeding runs before the reading is added. The suggestion is recomputed afterwards so it
        // reflects the new reading.
        container.serviceBook.ensureSeeded(vehicleId)
        container.serviceBook.addReading(vehicleId, readingKm, System.currentTimeMillis())
        refreshOdometerSuggestion()
    }

    fun setServiceInterval(item: ServiceItem, intervalKm: Int?, intervalDays: Int?): Job =
        viewModelScope.launch {
            // Only the item's id is passed on. A null interval is forwarded as null.
            container.serviceBook.setInterval(item.id, intervalKm, intervalDays)
        }

    /** Make sure a vehicle row exists so vehicle-scoped features can run. */
    fun ensureVehicle(): Job =
        viewModelScope.launch { container.vehicles.ensureActiveVehicle() }

    fun export(onReady: (List<File>) -> Unit): Job = viewModelScope.launch {
        // Shows progress before exportAll runs. That call is not wrapped in withContext, so it
        // runs on viewModelScope's dispatcher.
        _exportMessage.value = "Exporting…"
        runCatching { container.exporter.exportAll() }
            .onSuccess { files ->
                _exportMessage.value = if (files.isEmpty()) {
                    "Nothing to export yet — record a ride or log a top-up first."
                } else {
                    "${files.size} files written to ${files.first().parentFile?.name}"
                }
                // The callback runs only when at least one file was written, after the message is
                // set. For example, three files in a folder named exports read "3 files written to
                // exports".
                if (files.isNotEmpty()) onReady(files)
            }
            .onFailure { _exportMessage.value = "Export failed: ${it.message ?: "unknown error"}" }
    }

    /** Re-read the row counts - call when the screen opens or something was just imported. */
    fun refreshSummary(): Job = viewModelScope.launch {
        // A failed read is ignored, and the previous counts stay.
        runCatching { container.reset.summary() }.onSuccess { _summary.value = it }
    }

    /** Delete every stored ride. */
    fun deleteAllRides(): Job = viewModelScope.launch {
        // Uses the returned count of deleted rows, and a zero count reads "Nothing to delete.".
        runCatching { container.reset.deleteAllRides() }
            .onSuccess { count ->
                _resetMessage.value =
                    if (count == 0) "Nothing to delete." else "Deleted ${count.plural("ride")}."
                // Counts are re-read only after a successful delete.
                refreshSummary()
            }
            .onFailure { _resetMessage.value = "Could not clear rides: ${it.message ?: "unknown error"}" }
    }

    /** Delete every fuel entry. */
    fun deleteAllFuel(): Job = viewModelScope.launch {
        // Follows the same flow as deleteAllRides but for the fuel log, with its own failure
        // message.
        runCatching { container.reset.deleteAllFuel() }
            .onSuccess { count ->
                _resetMessage.value =
                    if (count == 0) "Nothing to delete." else "Deleted ${count.plural("top-up")}."
                refreshSummary()
            }
            .onFailure {
                // The failure shares resetMessage with ride deletion, so whichever finishes last
                // is shown.
                _resetMessage.value = "Could not clear the fuel log: ${it.message ?: "unknown error"}"
            }
    }

    /**
     * Upsert writes the given entity whether or not a row already exists.
     */
    fun saveVehicle(vehicle: VehicleEntity): Job =
        viewModelScope.launch { container.vehicles.upsert(vehicle) }

    /**
     * Writes the auto-end config. The config flow above picks up the change once the recorder
     * emits it.
     */
    fun saveConfig(config: AutoEndConfig): Job =
        viewModelScope.launch { container.settings.setAutoEndConfig(config) }
}
