package gr.ixbera.qikstart.data.repository

import androidx.room.withTransaction
import gr.ixbera.qikstart.data.export.BackupCodec
import gr.ixbera.qikstart.data.local.FuelDao
import gr.ixbera.qikstart.data.local.MaintenanceDao
import gr.ixbera.qikstart.data.local.MotionSampleDao
import gr.ixbera.qikstart.data.local.QikStartDatabase
import gr.ixbera.qikstart.data.local.ServiceBookDao
import gr.ixbera.qikstart.data.local.TripDao
import gr.ixbera.qikstart.data.local.TripDetailDao
import gr.ixbera.qikstart.data.local.TripPointDao
import gr.ixbera.qikstart.data.local.VehicleDao
import gr.ixbera.qikstart.data.local.VehicleEntity
import gr.ixbera.qikstart.data.prefs.SettingsStore
import gr.ixbera.qikstart.domain.TripRecorder
import gr.ixbera.qikstart.domain.backup.Backup
import gr.ixbera.qikstart.domain.backup.counts
import gr.ixbera.qikstart.domain.backup.decodeBackup
import kotlinx.coroutines.flow.first

/**
 * Builds a backup of rides, fuel, the service book (its items, visits, jobs and odometer
 * readings), the bike and the settings including the saved destinations and the scoring
 * tuning, and restores one.
 */
class BackupRepository(
    private val db: QikStartDatabase,
    private val vehicles: VehicleDao,
    private val trips: TripDao,
    private val details: TripDetailDao,
    private val points: TripPointDao,
    private val motion: MotionSampleDao,
    private val fuel: FuelDao,
    private val maintenance: MaintenanceDao,
    private val serviceBook: ServiceBookDao,
    private val settings: SettingsStore,
    private val recorder: TripRecorder,
) {
    /** Pulls every table and the settings together into one backup. */
    suspend fun snapshot(
        appVersion: String,
        nowMs: Long,
    ): Backup {
        val vehicle = vehicles.first()
        val allTrips = trips.allOnce()
        val allPoints = points.allPoints()
        val allStops = details.allStops()
        val allEvents = details.allEvents()
        val allMotion = motion.all()
        val allFuel = fuel.allOnce()

        // The whole service book ships with the rides.
        val allServiceItems = serviceBook.itemsOnce()
        val allServiceRecords = serviceBook.recordsOnce()
        val allServiceSessions = serviceBook.sessionsOnce()
        val allOdometerReadings = serviceBook.readingsOnce()
        // So a restore brings every saved place back with the rides.
        val exportedDestinations = settings.destinationsNow()

        val autoEnd = recorder.observeConfig().first()
        val riding = settings.scoringConfigNow()
        val pillion = settings.pillionScoringConfigNow()

        return BackupCodec.toBackup(
            vehicle = vehicle,
            trips = allTrips,
            points = allPoints,
            stops = allStops,
            events = allEvents,
            motion = allMotion,
            fuel = allFuel,
            settings =
                BackupCodec.settingsFrom(
                    settings,
                    autoEnd,
                    riding,
                    pillion,
                ),
            appVersion = appVersion,
            exportedAtEpochMs = nowMs,
            serviceItems = allServiceItems,
            serviceRecords = allServiceRecords,
            serviceSessions = allServiceSessions,
            odometerReadings = allOdometerReadings,
            destinations = exportedDestinations,
        )
    }

    /** Parses the text of a backup file without touching anything stored. */
    fun decode(text: String): Backup = decodeBackup(text)

    /**
     * Replaces everything with [backup]. Destructive and whole: every edit made since
     * the file was written is gone.
     */
    suspend fun restore(backup: Backup): RestoreOutcome =
        db.withTransaction {
            // Counted before anything is deleted so the outcome can say how much the restore
            // replaced. Room rolls the whole block back if any step throws, so a failed restore
            // leaves the old rows in place.
            val tripsReplaced = maintenance.completedRideCount()
            val fuelReplaced = maintenance.fuelCount()

            // Clear out the current data, open trips included along with their
            // stops, events, points and motion.
            maintenance.deleteCompletedStops()
            maintenance.deleteCompletedEvents()
            maintenance.deleteCompletedPoints()
            maintenance.deleteCompletedMotion()
            maintenance.deleteCompletedTrips()
            // The completed-only deletes above leave open trips behind, so each one is cleared
            // here, its rows first and the trip last.
            for (live in trips.openTrips()) {
                details.clearStops(live.id)
                details.clearEvents(live.id)
                points.clear(live.id)
                motion.clearForTrip(live.id)
                trips.delete(live)
            }
            fuel.deleteAll()
            // Records go before the visits and items they point at.
            serviceBook.deleteAllRecords()
            serviceBook.deleteAllSessions()
            serviceBook.deleteAllItems()
            serviceBook.deleteAllReadings()
            // The bike goes last, after every row that carries its id.
            vehicles.deleteAll()

            // Every restored row is tied to this new id, never to an id in the file. A file with
            // no bike gets a default one.
            val vehicleId =
                vehicles.upsert(
                    backup.vehicle?.let { BackupCodec.vehicle(it) }
                        ?: VehicleEntity(name = "My motorcycle"),
                )

            var routePoints = 0
            var stops = 0
            var sensor = 0
            for (trip in backup.trips) {
                // Points, stops, events and motion hang off the id this insert returns, not the
                // trip's id in the file.
                val tripId = trips.insert(BackupCodec.trip(trip, vehicleId))
                trip.points.forEach {
                    points.insert(BackupCodec.point(it, tripId))
                    routePoints++
                }
                trip.stops.forEach {
                    details.insertStop(BackupCodec.stop(it, tripId))
                    stops++
                }
                // Events are inserted but not counted in the outcome.
                trip.events.forEach { details.insertEvent(BackupCodec.event(it, tripId)) }
                // The sensor trace is walked in chunks of 500, one row inserted at a time.
                trip.motion.chunked(500).forEach { rows ->
                    rows.forEach { motion.insert(BackupCodec.motion(it, tripId)); sensor++ }
                }
            }
            backup.fuel.forEach { fuel.insert(BackupCodec.fuelEntry(it, vehicleId)) }

            // Items first, then the visits, then the records that point at both.
            val serviceItemIds = backup.serviceItems.map { serviceBook.upsertItem(BackupCodec.serviceItem(it, vehicleId)) }
            // map keeps file order, so position i in either list holds the new id of the i-th item
            // or visit in the file.
            val serviceSessionIds =
                backup.serviceSessions.map { serviceBook.insertSession(BackupCodec.serviceSession(it, vehicleId)) }
            // itemIndex and sessionIndex are positions in those lists. A missing or out-of-range
            // index leaves that link null instead of failing the restore.
            for (entry in backup.serviceRecords) {
                val row =
                    BackupCodec.serviceRecord(
                        entry,
                        vehicleId,
                        entry.itemIndex?.let(serviceItemIds::getOrNull),
                        entry.sessionIndex?.let(serviceSessionIds::getOrNull),
                    )
                serviceBook.upsertRecord(row)
            }
            backup.odometerReadings.forEach { serviceBook.insertReading(BackupCodec.odometerReading(it, vehicleId)) }

            // A null list, from a file that predates destinations, is passed on as null and
            // reported as destinationsKept. An empty list is different: it is passed on as an
            // empty list.
            val destinations = backup.destinations
            settings.restoreFrom(
                backup.settings,
                vehicleId,
                destinations?.map { BackupCodec.destination(it) },
            )

            // serviceRecords counts every entry in the file, including ones whose links came back
            // null.
            RestoreOutcome(
                trips = backup.trips.size,
                points = routePoints,
                stops = stops,
                motionRows = sensor,
                fuelEntries = backup.fuel.size,
                ridesReplaced = tripsReplaced,
                fuelReplaced = fuelReplaced,
                serviceItems = serviceItemIds.size,
                serviceRecords = backup.serviceRecords.size,
                serviceSessions = serviceSessionIds.size,
                odometerReadings = backup.odometerReadings.size,
                destinations = destinations?.size ?: 0,
                destinationsKept = destinations == null,
            )
        }

    /** What is in a backup file, in one line. */
    fun describe(backup: Backup): String {
        val counts = backup.counts()
        val service =
            if (counts.serviceRecords <= 0 && counts.serviceItems <= 0 &&
                counts.odometerReadings <= 0
            ) {
                ""
            } else {
                ", and a service book of ${counts.serviceRecords} job(s) across ${counts.serviceItems} " +
                    "line(s)" +
                    if (counts.serviceSessions <= 0) {
                        ""
                    } else {
                        " in ${counts.serviceSessions} visit(s)"
                    }
            }
        // A file with no destinations list at all is told apart from one with an
        // empty list.
        val destinations =
            when (counts.destinations) {
                // Only a missing list lands here. An empty one falls to the next branch.
                null ->
                    ", and NO saved destinations - this file predates them, so the saved " +
                        "destinations already on this phone are kept"
                0 -> ", and no saved destinations"
                else -> ", and ${counts.destinations} saved destination(s)"
            }
        // Example: "2 ride(s), 340 route points, 5 stops, 1200 seconds of motion, 1 top-up(s), and
        // no saved destinations".
        return "${counts.trips} ride(s), ${counts.points} route points, ${counts.stops} stops, " +
            "${counts.motionSeconds} seconds of motion, ${counts.fuelEntries} top-up(s)$service" +
            destinations +
            (if (counts.hasVehicle) ", and the motorcycle's details" else "")
    }
}
