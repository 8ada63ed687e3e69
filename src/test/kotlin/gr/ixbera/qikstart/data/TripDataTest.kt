/*
 * Tests the trip tables through TripRepository, StatsRepository and ResetRepository on a fresh
 * container. The tests cover writing and reading back rides and their rows, open rides,
 * completed-ride stats, the reset, and a migration from a version-1 database file. Rides are
 * written with the shared ride helper, so the expected values come from its fixed points, stop,
 * motion bucket and finalise arguments.
 */
package gr.ixbera.qikstart.data

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import gr.ixbera.qikstart.data.local.RidingEventEntity
import gr.ixbera.qikstart.data.export.DataExporter
import java.io.File
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rides in Room through TripRepository, StatsRepository and ResetRepository as AppContainer joins them. */
@RunWith(RobolectricTestRunner::class)
class TripDataTest {
    private val app = freshContainer()
    private val t0 = 1_700_000_000_000L

    /**
     * Writes one full ride and reads back each row kind, the derived facts and the calibration
     * inputs, then checks that the car baseline and arrival are set only once.
     */
    @Test
    fun aRidesRowsAreWrittenAndReadBack() = runBlocking {
        val bike = app.vehicles.ensureActiveVehicle().id
        val id = app.ride(bike, t0, 42_000.0)
        val trip = app.trips.byId(id)!!
        // finalise was given start plus 600,000 ms as the end time.
        assertEquals(t0 + 600_000, trip.endedAtEpochMs)
        assertFalse(trip.isOpen)
        assertEquals(42_000.0, trip.distanceMetres, 0.0)
        // A blank pillion is no pillion; the destination is trimmed.
        assertNull(trip.pillionName)
        assertEquals("Home", trip.destName)

        val points = app.trips.pointsForTrip(id)
        // The two fixes were written one minute apart.
        assertEquals(listOf(t0, t0 + 60_000), points.map { it.atEpochMs })
        assertEquals(points.last(), app.trips.latestPoint(id))
        assertEquals(listOf(45L), app.trips.stopsOf(id).map { it.durationSeconds })
        val facts = app.trips.facts(id)!!
        assertEquals(1, facts.stopCount)
        // The only stop lasted 45 s, so the facts total is the same.
        assertEquals(45L, facts.stoppedTotalSeconds)
        val motion = app.trips.motionFor(id).single()
        // 50 and 40 are the sample counts; the gyro Z range and accel X mean come from bucketAxis.
        assertEquals(listOf(50, 40, -1.5f, 2.5f, 0.25f), listOf(motion.sampleCount, motion.gyroSampleCount, motion.gyroZMin, motion.gyroZMax, motion.accelXMean))
        assertEquals(listOf(id), app.trips.observeCompleted().first().map { it.id })
        // Each calibration input pairs motion buckets with speeds; the speeds are the last
        // argument to addPoint, 10 and 12 m/s.
        val input = app.trips.calibrationInputs().single()
        assertEquals(listOf(0.25), input.buckets.map { it.accelX })
        assertEquals(listOf(10.0, 12.0), input.speeds.map { it.speedMps })

        // The car baseline and the arrival are written once; later calls change nothing.
        app.trips.setCarBaseline(id, 900, t0)
        // A second baseline with other values is ignored.
        app.trips.setCarBaseline(id, 1200, t0 + 1)
        app.trips.setArrival(id, t0 + 500_000, 500)
        // A second arrival is ignored too.
        app.trips.setArrival(id, t0 + 900_000, 900)
        val car = app.trips.byId(id)!!
        assertEquals(listOf<Any?>(900, t0, t0 + 500_000, 500L), listOf(car.googleSec, car.googleQueriedAt, car.arrivedAt, car.arrivedElapsedSeconds))
    }

    /**
     * Checks that an open ride shows its progress without counting as completed, and that discard
     * removes it with its points, stops and motion.
     */
    @Test
    fun anOpenRideIsRecoverableAndDiscardRemovesItsRows() = runBlocking {
        val bike = app.vehicles.ensureActiveVehicle().id
        val id = app.ride(bike, t0, 0.0, close = false)
        // Progress updates the distance of an open ride before it is finalised.
        app.trips.updateProgress(id, 1234.0, 100, 20, 80.0, 40.0)
        assertEquals(listOf(1234.0), app.trips.openTrips().map { it.distanceMetres })
        assertTrue(app.trips.observeCompleted().first().isEmpty())
        // Across all time the distance is still 0, because open rides are not counted.
        assertEquals(0.0, app.trips.distanceBetween(0, Long.MAX_VALUE), 0.0)

        app.trips.discard(id)
        assertNull(app.trips.byId(id))
        assertEquals(0, app.trips.pointCount(id))
        // Both the ride's stop and its motion bucket are gone along with it.
        assertTrue(app.trips.allStops().isEmpty() && app.trips.allMotion().isEmpty())
    }

    /**
     * Summarises two completed rides and two fill-ups, leaving out the ride still recording.
     */
    @Test
    fun statsSummariseCompletedRidesWithTheirStopsAndFuel() = runBlocking {
        val bike = app.vehicles.ensureActiveVehicle().id
        app.ride(bike, t0, 42_000.0)
        app.ride(bike, t0 + 86_400_000, 8_000.0)
        app.ride(bike, t0 + 2 * 86_400_000, 0.0, close = false)
        app.fuel.add(gr.ixbera.qikstart.data.local.FuelEntryEntity(vehicleId = bike, filledAtEpochMs = t0, odometerKm = 1000.0, litres = 10.0, pricePerLitre = 2.0, totalCost = 20.0))
        app.fuel.add(gr.ixbera.qikstart.data.local.FuelEntryEntity(vehicleId = bike, filledAtEpochMs = t0 + 1, odometerKm = 1500.0, litres = 30.0, pricePerLitre = 2.0, totalCost = 60.0))

        val summary = app.stats.observeSummary(ZoneOffset.UTC).first()
        // Two rides: the open third one does not count.
        assertEquals(2, summary.all.rides)
        // 42,000 plus 8,000 metres.
        assertEquals(50_000.0, summary.all.distanceMetres, 0.0)
        // One stop from each completed ride; the open ride's stop is left out.
        assertEquals(2, summary.all.stopCount)
        val fuel = summary.fuel!!
        // Cost 20 + 60 = 80, span 1,500 − 1,000 = 500 km, and only the closing fill's 30 L is
        // counted: 30 / 500 × 100 = 6.0.
        assertEquals(listOf(80.0, 500.0, 6.0), listOf(fuel.totalCost, fuel.odometerSpanKm, fuel.litresPer100Km))
        assertEquals(2, app.stats.observeStats().first().size)
        // Metres of completed rides, half-open in time.
        assertEquals(42_000.0, app.trips.distanceBetween(t0, t0 + 86_400_000), 0.0)
    }

    /**
     * Resets ride data and checks that only the completed ride goes, with its event and the
     * exports directory, while the open ride keeps all its rows.
     */
    @Test
    fun resetDeletesCompletedRidesButKeepsOneStillRecording() = runBlocking {
        val bike = app.vehicles.ensureActiveVehicle().id
        val done = app.ride(bike, t0, 42_000.0)
        app.database.tripDetailDao().insertEvent(RidingEventEntity(tripId = done, kind = "HARSH_BRAKE", atEpochMs = t0))
        val live = app.ride(bike, t0 + 3_600_000, 0.0, close = false)
        val context: Context = ApplicationProvider.getApplicationContext()
        // A stray subdirectory under the exports directory, which the reset is expected to remove.
        val exports = File(DataExporter.exportsDir(context.cacheDir), "old").apply { mkdirs() }

        val before = app.reset.summary()
        // Only the completed ride is counted, with 2 samples, and there are no fill-ups.
        assertEquals(listOf(1, 2, 0), listOf(before.rides, before.samples, before.fuelEntries))
        // The count returned is the number of rides deleted: the open one is not among them.
        assertEquals(1, app.reset.deleteAllRides())

        assertNull(app.trips.byId(done))
        assertEquals(listOf(live), app.trips.allStops().map { it.tripId }.distinct())
        assertEquals(2, app.trips.pointCount(live))
        assertEquals(listOf(live), app.trips.allMotion().map { it.tripId })
        // The event belonged to the deleted ride.
        assertTrue(app.database.tripDetailDao().allEvents().isEmpty())
        assertTrue(app.reset.summary().isEmpty)
        // The reset also deletes the exports directory it finds under the cache.
        assertFalse(exports.exists())
    }

    /**
     * Edits the database file back to version 1, then reopens it so the migrations run, and writes
     * to the recreated tables.
     */
    @Test
    fun aVersionOneDatabaseIsMigratedAndAccepted() = runBlocking {
        val bike = app.vehicles.ensureActiveVehicle().id
        // The container's connection is closed so raw SQLite can change the file.
        app.database.close()
        // Take the file back to what the migrations start from: no table or column they add.
        val path = ApplicationProvider.getApplicationContext<Context>().getDatabasePath("qikstart.db").path
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            listOf("service_records", "service_sessions", "service_items", "odometer_readings", "motion_samples", "trip_points")
                .forEach { db.execSQL("DROP TABLE $it") }
            listOf("pillionName", "googleSec", "googleQueriedAt", "arrivedAt", "destName", "arrivedElapsedSeconds")
                .forEach { db.execSQL("ALTER TABLE trips DROP COLUMN $it") }
            // Setting the version to 1 makes the next open run every migration from 1 up.
            db.version = 1
        }
        // The file is kept, so opening it runs the migrations instead of creating a new database.
        val upgraded = freshContainer(deleteFile = false)
        // The bike id from before the edit is still valid, and writing a ride needs the
        // trip_points table the migrations have to add back.
        val id = upgraded.ride(bike, t0, 1000.0)
        upgraded.serviceBook.ensureSeeded(bike)
        upgraded.serviceBook.addReading(bike, 100.0, t0)
        assertEquals(2, upgraded.trips.pointCount(id))
        assertEquals(100.0, upgraded.serviceBook.readingsOnce().single().readingKm, 0.0)
    }
}
