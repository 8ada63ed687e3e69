/*
 * Collects trips, stops, fuel fill-ups, route points, motion summaries and service visits from the
 * repositories and the service-book DAO, maps each entity list to its export row type, and writes
 * the rows as CSV text plus a serialized backup into a new timestamped folder. exportAll does all
 * reads on the IO dispatcher first and returns an empty list when there are no trips, fuel entries
 * or service visits. Only after that check does it delete the old exports and write the files.
 * clearExports works on the same exports directory under rootDir, so earlier timestamped folders
 * do not pile up.
 */
package gr.ixbera.qikstart.data.export

import gr.ixbera.qikstart.domain.backup.Backup
import gr.ixbera.qikstart.domain.backup.BackupJson
import gr.ixbera.qikstart.data.repository.BackupRepository
import gr.ixbera.qikstart.data.repository.FuelRepository
import gr.ixbera.qikstart.data.repository.StatsRepository
import gr.ixbera.qikstart.data.repository.TripRepository
import gr.ixbera.qikstart.data.local.ServiceBookDao
import gr.ixbera.qikstart.domain.export.CsvExport
import gr.ixbera.qikstart.domain.export.FuelRow
import gr.ixbera.qikstart.domain.export.MotionRow
import gr.ixbera.qikstart.domain.export.RouteRow
import gr.ixbera.qikstart.domain.export.ServiceVisitRow
import gr.ixbera.qikstart.domain.export.StopRow
import gr.ixbera.qikstart.domain.insights.TripStats
import gr.ixbera.qikstart.domain.recording.AxisStats
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns the user's data into CSVs: trips, stops, fuel, route points, motion samples
 * and service visits, plus the backup JSON.
 *
 * One timestamped folder per export.
 */
class DataExporter(
    private val trips: TripRepository,
    private val fuel: FuelRepository,
    private val stats: StatsRepository,
    private val backup: BackupRepository,
    private val serviceBook: ServiceBookDao,
    private val appVersion: String,
    private val rootDir: File,
) {
    companion object {
        const val BACKUP_FILE = "qikstart-backup.json"

        /**
         * Being in the companion, it needs no exporter instance to resolve the path; a base of
         * files/ gives files/exports.
         */
        fun exportsDir(base: File): File = File(base, "exports")
    }

    /**
     * Snapshot all data to a timestamped folder under `exports/` and return the
     * produced files. Previous exports are swept first.
     */
    suspend fun exportAll(nowMs: Long = System.currentTimeMillis()): List<File> =
        withContext(Dispatchers.IO) {
            // Compute TripStats rows from raw entities.
            val tripStatsRows = trips.completedOnce().map { entity ->
                val stops = trips.stopsOf(entity.id)
                // stopCount comes from a separate stopsOf query for each completed trip, so three
                // trips cost four reads: completedOnce plus three stopsOf calls.
                TripStats(
                    id = entity.id,
                    startedAtEpochMs = entity.startedAtEpochMs,
                    distanceMetres = entity.distanceMetres,
                    movingSeconds = entity.movingSeconds,
                    stoppedSeconds = entity.stoppedSeconds,
                    maxSpeedKmh = entity.maxSpeedKmh,
                    avgSpeedKmh = entity.avgSpeedKmh,
                    stopCount = stops.size,
                )
            }
            // Unlike the per-trip count above, stops for every trip are read in one call, and each
            // row keeps its tripId.
            val stopRows = trips.allStops().map {
                StopRow(
                    tripId = it.tripId,
                    startedAtEpochMs = it.startedAtEpochMs,
                    durationSeconds = it.durationSeconds,
                    latitude = it.latitude,
                    longitude = it.longitude,
                    label = it.label,
                )
            }
            val fuelRows = fuel.allOnce().map {
                FuelRow(
                    filledAtEpochMs = it.filledAtEpochMs,
                    odometerKm = it.odometerKm,
                    litres = it.litres,
                    pricePerLitre = it.pricePerLitre,
                    totalCost = it.totalCost,
                    isFullTank = it.isFullTank,
                    station = it.station,
                    note = it.note,
                )
            }
            val routeRows = trips.allPoints().map {
                RouteRow(
                    tripId = it.tripId,
                    atEpochMs = it.atEpochMs,
                    latitude = it.latitude,
                    longitude = it.longitude,
                    speedMps = it.speedMps,
                )
            }
            // The entity stores min, max and mean as flat columns for each axis; they are
            // regrouped here into six AxisStats in that same min, max, mean order.
            val motionRows = trips.allMotion().map {
                MotionRow(
                    tripId = it.tripId,
                    atEpochMs = it.atEpochMs,
                    sampleCount = it.sampleCount,
                    gyroSampleCount = it.gyroSampleCount,
                    accelX = AxisStats(it.accelXMin, it.accelXMax, it.accelXMean),
                    accelY = AxisStats(it.accelYMin, it.accelYMax, it.accelYMean),
                    accelZ = AxisStats(it.accelZMin, it.accelZMax, it.accelZMean),
                    gyroX = AxisStats(it.gyroXMin, it.gyroXMax, it.gyroXMean),
                    gyroY = AxisStats(it.gyroYMin, it.gyroYMax, it.gyroYMean),
                    gyroZ = AxisStats(it.gyroZMin, it.gyroZMax, it.gyroZMean),
                )
            }
            // Records are loaded once and matched to sessions in memory. Five sessions and twenty
            // records give one hundred comparisons instead of five queries. A session with no
            // matching record gets jobCount 0.
            val allRecords = serviceBook.recordsOnce()
            val serviceRows = serviceBook.sessionsOnce().map { s ->
                ServiceVisitRow(
                    atEpochMs = s.atEpochMs,
                    odometerKm = s.odometerKm,
                    garage = s.garage,
                    cost = s.cost,
                    jobCount = allRecords.count { it.sessionId == s.id },
                    note = s.note,
                )
            }
            // Nothing to export: leave the existing folder intact and signal "nothing".
            if (tripStatsRows.isEmpty() && fuelRows.isEmpty() && serviceRows.isEmpty()) {
                // Stops, route points and motion rows are not checked, so data made only of route
                // points still writes nothing. The old folder survives because clearExports has
                // not yet run.
                return@withContext emptyList()
            }
            // The name has minute resolution in the device's zone, so a local time of 09:05 gives
            // a folder name ending in _0905.
            val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmm")
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(nowMs))
            // This runs after every read and the emptiness check, so an empty result never
            // destroys the previous export. It removes the whole exports directory, not only a
            // folder with the same stamp.
            clearExports()
            val dir = File(exportsDir(rootDir), stamp).apply { mkdirs() }

            // Every text, including the backup snapshot, is built before any file is written. The
            // snapshot gets the same nowMs as the folder name. The list order sets the order of
            // the returned files: six CSVs, then the backup JSON.
            val writes = listOf(
                File(dir, "qikstart-trips.csv") to CsvExport.trips(tripStatsRows),
                File(dir, "qikstart-stops.csv") to CsvExport.stops(stopRows),
                File(dir, "qikstart-fuel.csv") to CsvExport.fuel(fuelRows),
                File(dir, "qikstart-route.csv") to CsvExport.route(routeRows),
                File(dir, "qikstart-motion.csv") to CsvExport.motion(motionRows),
                File(dir, "qikstart-service.csv") to CsvExport.serviceHistory(serviceRows),
                File(dir, BACKUP_FILE) to BackupJson.encodeToString(
                    Backup.serializer(),
                    backup.snapshot(appVersion, nowMs),
                ),
            )
            // writeText replaces any existing content. If a write throws, files already written
            // stay on disk and the exception propagates out of exportAll.
            writes.map { (file, text) ->
                file.writeText(text)
                file
            }
        }

    /** Deletes every prior export. */
    fun clearExports() {
        val root = exportsDir(rootDir)
        // The boolean result of deleteRecursively is ignored, so a partial delete goes unreported.
        if (root.exists()) root.deleteRecursively()
    }
}
