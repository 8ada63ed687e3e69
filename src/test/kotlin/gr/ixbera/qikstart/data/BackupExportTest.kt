/*
 * Tests the backup path and both exports end to end on a fresh app container built by
 * freshContainer. The backup tests snapshot a seeded history to JSON, read it back through
 * BackupIntake, then decode and restore it into a second container that already holds other data.
 * They check every restored table and setting, and check that a malformed file or a failing
 * restore leaves existing data untouched. The export tests check the CSV and JSON files, that a
 * second export replaces the first, and that the PDF report has the basic PDF structure.
 */
package gr.ixbera.qikstart.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import gr.ixbera.qikstart.data.export.BackupIntake
import gr.ixbera.qikstart.data.export.DataExporter
import gr.ixbera.qikstart.data.export.PdfReport
import gr.ixbera.qikstart.data.local.FuelEntryEntity
import gr.ixbera.qikstart.data.local.RidingEventEntity
import gr.ixbera.qikstart.data.local.VehicleEntity
import gr.ixbera.qikstart.data.repository.RestoreOutcome
import gr.ixbera.qikstart.di.AppContainer
import gr.ixbera.qikstart.domain.backup.Backup
import gr.ixbera.qikstart.domain.backup.BackupJson
import gr.ixbera.qikstart.domain.backup.MotionDto
import gr.ixbera.qikstart.domain.backup.TripDto
import gr.ixbera.qikstart.domain.backup.decodeBackup
import gr.ixbera.qikstart.domain.backup.problems
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.domain.insights.Insights
import gr.ixbera.qikstart.domain.service.VisitDraft
import java.io.File
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Backup, restore, the CSV + JSON export and the PDF report, through the app's own classes. */
@RunWith(RobolectricTestRunner::class)
class BackupExportTest {
    /**
     * Start time in epoch milliseconds shared by every seeded row; the CSV test expects it printed
     * as whole-second UTC ISO text.
     */
    private val t0 = 1_700_000_000_000L
    /**
     * A saved destination; the backup test sets it on the first phone, and after restore the
     * second phone must hold exactly this preset.
     */
    private val home = DestinationPreset("d1", "Home", 37.9, 23.7, address = "Odos 1")

    /** A bike with one ride (and an event), a fill-up, a service visit and a reading. */
    private suspend fun AppContainer.history(): Long {
        // upsert returns the new row id, which the ride, the fill-up and the service rows all
        // reference.
        val bike = vehicles.upsert(VehicleEntity(name = "Tenere", make = "Yamaha", year = 2022))
        // The helper ride has two fixes, one 45 s stop and one motion bucket, and is finalised 600
        // s after t0 with 42,000 m, so a restored copy can be checked against these counts.
        val id = ride(bike, t0, 42_000.0)
        // Inserted straight through the DAO, since the helper ride writes no events; the restore
        // test later looks for this magnitude of 4.2.
        database.tripDetailDao().insertEvent(RidingEventEntity(tripId = id, kind = "HARSH_BRAKE", atEpochMs = t0 + 5, magnitude = 4.2, unit = "m/s2"))
        // The station name holds a comma so the CSV export has to quote it.
        fuel.add(FuelEntryEntity(vehicleId = bike, filledAtEpochMs = t0, odometerKm = 12_000.0, litres = 14.0, pricePerLitre = 2.0, totalCost = 28.0, station = "Shell, Main St"))
        // Seeding must run before itemsOnce, or the list would be empty and index 2 would fail.
        serviceBook.ensureSeeded(bike)
        // The third standard item; the restore test later matches it by name, because ids can
        // differ on the other phone.
        val item = serviceBook.itemsOnce()[2]
        // One visit with one listed item gives one session and one record, matching
        // serviceSessions = 1 and serviceRecords = 1 in the expected RestoreOutcome.
        serviceBook.saveVisit(VisitDraft(bike, t0, 12_000.0, garage = "Moto", itemIds = listOf(item.id)), nowMs = t0 + 1)
        // One odometer reading, expected back as odometerReadings = 1.
        serviceBook.addReading(bike, 12_000.0, t0)
        return id
    }

    /**
     * Snapshot, encode, read and restore onto a second container, then check every kind of row and
     * both settings on the receiving side.
     */
    @Test
    fun aBackupRoundTripsThroughItsFileIntoAnotherPhone() = runBlocking {
        // Deletes the database file, so the history below is the only data on this phone.
        val app = freshContainer()
        app.history()
        app.settings.setDestinations(listOf(home))
        app.settings.setKeepScreenOn(true)
        // The seeded item count is read here, because the restore is expected to bring over all of
        // them, not only the one used.
        val items = app.serviceBook.itemsOnce().size
        // The snapshot gets a version string and time; the receiving side checks the version back
        // and the encoded JSON is turned into bytes as a picked file would be.
        val bytes = BackupJson.encodeToString(Backup.serializer(), app.backup.snapshot("1.2.3", t0 + 9)).toByteArray()
        // The read takes the stream plus its declared length; a valid file comes back as the Text
        // case, which the cast relies on.
        val text = (BackupIntake.read(bytes.inputStream(), bytes.size.toLong()) as BackupIntake.Text).text

        // Another phone, with a ride of its own and one still recording.
        val other = freshContainer()
        // The second phone gets one finished ride and one left open, with settings opposite to the
        // first phone's, so the restore has something to overwrite.
        val bike = other.vehicles.ensureActiveVehicle().id
        other.ride(bike, t0 - 10, 1.0)
        other.ride(bike, t0 - 5, 0.0, close = false)
        other.settings.setDestinations(emptyList())
        other.settings.setKeepScreenOn(false)
        // decode on the receiving container parses the text written by the first one.
        val backup = other.backup.decode(text)
        // problems() on a clean backup is an empty list, which prints as the brackets compared
        // here.
        assertEquals(listOf("1.2.3", "[]"), listOf(backup.appVersion, backup.problems().toString()))
        // Expected counts: one ride with its 2 points, 1 stop and 1 motion row; one of the
        // receiving phone's rides reported as replaced; and every seeded service item.
        assertEquals(
            RestoreOutcome(trips = 1, points = 2, stops = 1, motionRows = 1, fuelEntries = 1, ridesReplaced = 1, fuelReplaced = 0,
                serviceItems = items, serviceRecords = 1, serviceSessions = 1, odometerReadings = 1, destinations = 1),
            other.backup.restore(backup),
        )

        // Only one stop is left after restore, so the receiving phone's own rides and their stops
        // are gone; that stop leads to the restored trip.
        val trip = other.trips.allStops().single().let { other.trips.byId(it.tripId)!! }
        // The helper wrote " Home " as destination, and it arrives trimmed; the ride is closed.
        assertEquals(listOf<Any?>(42_000.0, "Home", false), listOf(trip.distanceMetres, trip.destName, trip.isOpen))
        // The ride left open on the receiving phone does not survive the restore either.
        assertTrue(other.trips.openTrips().isEmpty())
        assertEquals(2, other.trips.pointCount(trip.id))
        // 0.25 is the mean in bucketAxis, carried through the motion DTO.
        assertEquals(0.25f, other.trips.motionFor(trip.id).single().accelXMean)
        assertEquals(4.2, other.database.tripDetailDao().allEvents().single().magnitude, 0.0)
        // The active vehicle is now the backed-up bike, not the one ensureActiveVehicle created.
        assertEquals("Tenere", other.vehicles.active()!!.name)
        assertEquals("Shell, Main St", other.fuel.allOnce().single().station)
        val log = other.serviceBook.observeLog().first()
        // Exactly one job, and it must point to the restored visit's new id.
        val job = log.records.single()
        assertEquals(log.visits.single().id, job.sessionId)
        // Names are compared instead of ids: index 2 in the backup is the item the seeded visit
        // used.
        assertEquals(backup.serviceItems[2].name, log.items.single { it.id == job.itemId }.name)
        // The destination list and keep-screen-on were the opposite here before the restore, so
        // both come from the backup.
        assertEquals(listOf(home), other.settings.destinationsNow())
        assertTrue(other.settings.keepScreenOnNow())
    }

    /**
     * Checks that BackupIntake and decode refuse bad input, and that a restore failing midway
     * rolls back.
     */
    @Test
    fun aBrokenFileIsRefusedAndAFailedRestoreKeepsWhatWasThere() = runBlocking {
        // Text that is only whitespace is refused before any parse.
        assertTrue(BackupIntake.read(" \n".byteInputStream(), 2) is BackupIntake.Refused)
        // The stream is empty but the declared length is one over MAX_BYTES, so the refusal comes
        // from the declared size alone.
        assertTrue(BackupIntake.read(ByteArray(0).inputStream(), BackupIntake.MAX_BYTES + 1) is BackupIntake.Refused)
        val app = freshContainer()
        // Malformed JSON and valid JSON in another format both surface as
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { app.backup.decode("{ not json") }
        assertThrows(IllegalArgumentException::class.java) { app.backup.decode("""{"format":"another-app"}""") }

        val id = app.history()
        // A motion row of the wrong length fails part way through: nothing on the phone is lost.
        val broken = Backup(trips = listOf(TripDto(startedAtEpochMs = t0, motion = listOf(MotionDto(t0, 1, 1, listOf(1f))))))
        // The lambda of assertThrows is not suspend, so restore runs in a nested runBlocking; it
        // fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { app.backup.restore(broken) } }
        // The seeded ride, its points, the fill-up and the visit are all still present, so the
        // restore's writes were undone as a unit.
        assertEquals(listOf(id), app.trips.completedOnce().map { it.id })
        assertEquals(2, app.trips.pointCount(id))
        assertEquals(1, app.fuel.allOnce().size)
        assertEquals(1, app.serviceBook.sessionsOnce().size)
    }

    /**
     * Exports an empty and then a seeded database, checks file names, headers and traced row
     * values, then checks that a second export removes the first.
     */
    @Test
    fun exportWritesCsvAndJsonFiles() = runBlocking {
        val app = freshContainer()
        // With no rows, no files are written at all.
        assertTrue(app.exporter.exportAll(t0).isEmpty())
        val id = app.history()
        // Maps each file name to its lines, so rows can be checked by index, with header at 0.
        val files = app.exporter.exportAll(t0).associate { it.name to it.readLines() }
        assertEquals(
            setOf("qikstart-trips.csv", "qikstart-stops.csv", "qikstart-fuel.csv", "qikstart-route.csv",
                "qikstart-motion.csv", "qikstart-service.csv", DataExporter.BACKUP_FILE),
            files.keys,
        )
        val trips = files.getValue("qikstart-trips.csv")
        assertEquals("trip_id,started_utc,ended_utc,distance_km,moving_seconds,stopped_seconds,total_seconds,stop_count,max_speed_kmh,avg_speed_kmh", trips[0])
        // From the helper ride: 42,000 m gives 42.000 km, 540 moving and 60 stopped seconds add up
        // to 600 total (ended is started plus 600 s), one stop, 90.0 max and 45.0 average.
        assertEquals("$id,2023-11-14T22:13:20Z,2023-11-14T22:23:20Z,42.000,540,60,600,1,90.0,45.0", trips[1])
        // 14 L at 2.000 for 28.00; the station is quoted because of its comma, and the last field
        // is empty.
        assertEquals("2023-11-14T22:13:20Z,12000.0,14.000,2.000,28.00,yes,\"Shell, Main St\",", files.getValue("qikstart-fuel.csv")[1])
        // Header plus rows: one stop, two route points, one motion bucket, one service record.
        assertEquals(listOf(2, 3, 2, 2), listOf("stops", "route", "motion", "service").map { files.getValue("qikstart-$it.csv").size })
        assertTrue(files.getValue("qikstart-service.csv")[1].endsWith(",Moto,,1,"))
        // The JSON file is the same backup format, so decodeBackup can read it back with both
        // points of the ride.
        val backup = decodeBackup(files.getValue(DataExporter.BACKUP_FILE).joinToString("\n"))
        assertEquals(listOf(2), backup.trips.map { it.points.size })

        // A new export replaces the last one.
        val first = DataExporter.exportsDir(ApplicationProvider.getApplicationContext<Context>().cacheDir).listFiles()!!.single()
        // An export one hour later has to delete that entry.
        app.exporter.exportAll(t0 + 3_600_000)
        assertFalse(first.exists())
    }

    /**
     * Builds the insights report from the seeded stats, writes it with PdfReport, and checks the
     * PDF framing in the bytes.
     */
    @Test
    fun theInsightsReportIsWrittenAsPdf() = runBlocking {
        val app = freshContainer()
        app.history()
        // Stats and summary are each taken as the first value from their flows, with UTC as the
        // zone so the result does not depend on the test machine.
        val report = Insights.buildReport(app.stats.observeStats().first(), app.stats.observeSummary(ZoneOffset.UTC).first(), t0 + 1000, ZoneOffset.UTC)
        val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "report.pdf")
        PdfReport.write(report, file)
        // ISO-8859-1 maps every byte to one char, so binary streams in the file cannot break the
        // text search.
        val pdf = file.readBytes().toString(Charsets.ISO_8859_1)
        // Checks the header, at least one page object and the trailer marker at the end.
        assertTrue(pdf.startsWith("%PDF-") && "/Type /Page " in pdf && pdf.trimEnd().endsWith("%%EOF"))
    }
}
