/*
 * Builds the app's object graph from one Context: Room-backed repositories, network clients and
 * sensor and location sources. Every component but the coroutine scope is a lazy property, made on
 * first read and then reused. Each one gets its dependencies by reading the other properties, so
 * reading one can build a chain of others. Every outside client's address goes through `server`,
 * so a run can set a system property to redirect it. The eager `applicationScope` is shared by the
 * car comparison, share and recorder components.
 */
package gr.ixbera.qikstart.di

import android.content.Context
import gr.ixbera.qikstart.data.compare.CarComparisonRepository
import gr.ixbera.qikstart.data.compare.CarEtaClient
import gr.ixbera.qikstart.data.compare.RoomCarTripStore
import gr.ixbera.qikstart.data.compare.GeocodeClient
import gr.ixbera.qikstart.data.destinations.DestinationRepository
import gr.ixbera.qikstart.data.export.DataExporter
import gr.ixbera.qikstart.data.local.QikStartDatabase
import gr.ixbera.qikstart.data.prefs.SettingsStore
import gr.ixbera.qikstart.data.repository.BackupRepository
import gr.ixbera.qikstart.data.repository.FuelRepository
import gr.ixbera.qikstart.data.repository.ResetRepository
import gr.ixbera.qikstart.data.repository.ServiceBookRepository
import gr.ixbera.qikstart.data.repository.StatsRepository
import gr.ixbera.qikstart.data.repository.TripRepository
import gr.ixbera.qikstart.data.repository.VehicleRepository
import gr.ixbera.qikstart.data.share.ShareClient
import gr.ixbera.qikstart.data.share.ShareRepository
import gr.ixbera.qikstart.data.update.UpdateChecker
import gr.ixbera.qikstart.data.weather.WeatherClient
import gr.ixbera.qikstart.data.weather.WeatherRepository
import gr.ixbera.qikstart.domain.TripRecorder
import gr.ixbera.qikstart.domain.recording.TripRecorderImpl
import gr.ixbera.qikstart.location.FusedLocationSource
import gr.ixbera.qikstart.sensors.SensorMotionSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Hand-rolled dependency container — the whole app's dependency graph in one
 * place. Each component is a lazy member built from its dependencies' members,
 * so nothing is constructed until first use.
 */
class AppContainer(context: Context) {

    /**
     * Only the application context is kept, so these long-lived objects never hold on to a
     * shorter-lived context such as an Activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * An outside server's address: the system property `qikstart.server.<name>` when a run sets it
     * (the start and tests point it at this machine), else the client's own.
     */
    private fun server(name: String, default: String): String = System.getProperty("qikstart.server.$name") ?: default

    /** Application-wide scope shared by long-lived components. */
    val applicationScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Every DAO below comes through this property, so the first repository read also builds the
     * database.
     */
    val database by lazy { QikStartDatabase.get(appContext) }

    val vehicles by lazy { VehicleRepository(database.vehicleDao()) }
    val trips by lazy {
        TripRepository(
            database.tripDao(), database.tripDetailDao(),
            database.tripPointDao(), database.motionSampleDao(),
        )
    }
    val fuel by lazy { FuelRepository(database.fuelDao()) }
    /**
     * The bound reference `trips::distanceBetween` reads `trips` right away, so building the
     * service book also builds the trip repository.
     */
    val serviceBook by lazy { ServiceBookRepository(database.serviceBookDao(), trips::distanceBetween) }
    /**
     * The exports folder is derived from the same cache directory that the exporter uses as its
     * `rootDir`.
     */
    val reset by lazy {
        ResetRepository(
            database.maintenanceDao(),
            DataExporter.exportsDir(appContext.cacheDir),
        )
    }
    val stats by lazy { StatsRepository(trips, fuel) }
    val exporter by lazy {
        // `runCatching` catches a failed package lookup. The elvis operator also covers a null
        // `versionName`, so both cases give "unknown".
        val versionName = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull() ?: "unknown"
        // Reading `backup` here builds `recorder`. The first export therefore also creates the
        // location and motion sources and the car comparison repository.
        DataExporter(
            trips = trips, fuel = fuel, stats = stats, backup = backup,
            serviceBook = database.serviceBookDao(), appVersion = versionName, rootDir = appContext.cacheDir,
        )
    }
    val settings by lazy { SettingsStore(appContext) }
    val destinations by lazy {
        // With `qikstart.server.geocode` unset, `server` returns `GeocodeClient.BASE`. If the
        // property is set, its value is used instead.
        DestinationRepository(settings, GeocodeClient(base = server("geocode", GeocodeClient.BASE)))
    }
    val carComparison by lazy {
        CarComparisonRepository(
            RoomCarTripStore(trips), CarEtaClient(base = server("eta", CarEtaClient.BASE)), applicationScope,
        )
    }
    /**
     * The backup gets the database itself, every DAO, the settings and the recorder.
     */
    val backup by lazy {
        BackupRepository(
            db = database,
            vehicles = database.vehicleDao(), trips = database.tripDao(),
            details = database.tripDetailDao(), points = database.tripPointDao(),
            motion = database.motionSampleDao(), fuel = database.fuelDao(),
            maintenance = database.maintenanceDao(),
            serviceBook = database.serviceBookDao(),
            settings = settings,
            recorder = recorder,
        )
    }
    val locationSource by lazy { FusedLocationSource(appContext) }
    val weather by lazy {
        // The weather repository shares `locationSource` with the recorder, because both read the
        // same lazy instance.
        WeatherRepository(WeatherClient(endpoint = server("weather", WeatherClient.ENDPOINT)), locations = locationSource)
    }
    val share by lazy { ShareRepository(ShareClient(base = server("share", ShareClient.BASE)), scope = applicationScope) }
    val motionSource by lazy { SensorMotionSource(appContext) }
    val updateChecker by lazy { UpdateChecker(endpoint = server("update", UpdateChecker.DEFAULT_ENDPOINT)) }
    /**
     * The declared type is the `TripRecorder` interface, so callers see only that interface and
     * not `TripRecorderImpl`.
     */
    val recorder: TripRecorder by lazy {
        TripRecorderImpl(
            trips = trips, settings = settings,
            locationSource = locationSource, motionSource = motionSource,
            scope = applicationScope, carComparison = carComparison,
        )
    }
}
