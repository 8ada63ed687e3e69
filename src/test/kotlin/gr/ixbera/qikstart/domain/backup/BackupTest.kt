/*
 * Tests the backup file format. It checks that a Backup encoded with BackupJson decodes back
 * equal, that counts() tallies its records, that unknown or missing keys are tolerated, and that
 * text which is not a backup is rejected. It also checks that problems() lists one readable
 * message per record that cannot be restored, in a fixed order. problems() and counts() work on an
 * already decoded Backup, so a file from a newer format still decodes and is then reported.
 */
package gr.ixbera.qikstart.domain.backup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class BackupTest {

    /**
     * One of each child record is included, and the motion row holds exactly MOTION_FIELDS.size
     * values, so this trip passes every check in problems().
     */
    private val trip = TripDto(
        startedAtEpochMs = 1_000,
        endedAtEpochMs = 2_000,
        distanceMetres = 1_500.0,
        points = listOf(PointDto(1_000, 38.0, 23.7, 5f), PointDto(2_000, 38.001, 23.7, 6f)),
        stops = listOf(StopDto(1_500, 30, 38.0, 23.7)),
        motion = listOf(MotionDto(1_000, 50, 50, List(MOTION_FIELDS.size) { 0.1f })),
    )
    private val backup = Backup(
        trips = listOf(trip),
        fuel = listOf(FuelDto(3_000, 10_000.0, 12.0, 1.9, 22.8)),
        serviceItems = listOf(ServiceItemDto("Engine oil", 3_000, 365)),
        serviceRecords = listOf(ServiceRecordDto(itemIndex = 0, atEpochMs = 4_000, odometerKm = 10_000.0)),
        destinations = listOf(DestinationDto(name = "Home", lat = 38.0, lon = 23.7)),
    )

    @Test
    fun aBackupRoundTripsAndCountsWhatItHolds() {
        val text = BackupJson.encodeToString(Backup.serializer(), backup)
        val decoded = decodeBackup(text)
        assertEquals(backup, decoded)
        assertEquals(emptyList<String>(), decoded.problems())
        // BackupCounts is compared positionally, so reordering its constructor parameters changes
        // what this assertion means.
        assertEquals(BackupCounts(1, 1, 2, 1, 1, false, 1, 1, 0, 0, 1), decoded.counts())
        // Unknown keys are skipped and missing ones take their defaults; absent destinations stay null.
        val sparse = decodeBackup("""{"format":"qikstart-backup","formatVersion":9,"extra":1,"trips":[{"startedAtEpochMs":5}]}""")
        // Null means the file had no destinations key, which is distinct from an empty list.
        assertNull(sparse.destinations)
        // formatVersion 9 is above what this build reads (5), yet decoding succeeds. The mismatch
        // surfaces as a problem, not an exception.
        assertEquals(listOf("This backup is from a newer version of the app (format 9, this build reads 5). Update the app first."), sparse.problems())
    }

    @Test
    fun decodingRejectsWhatIsNotABackup() {
        // The first case is not JSON; the second is JSON with the wrong format marker. Both must
        // throw IllegalArgumentException with the same wording.
        listOf("not json", """{"format":"other-app"}""").forEach { text ->
            try {
                decodeBackup(text)
                // This is reached only if decoding accepted the input; the text is passed as the
                // failure message to show which case slipped through.
                fail(text)
            } catch (e: IllegalArgumentException) {
                assertTrue(e.message, e.message!!.contains("not a QikStart backup"))
            }
        }
    }

    @Test
    fun problemsListEveryRecordThatCannotBeRestored() {
        // Each altered field triggers one or more checks. One point is both NaN and has a negative
        // speed; the service record points at a missing line and a missing visit; the destination
        // has a blank name and longitude 181.
        val broken = backup.copy(
            trips = listOf(
                trip.copy(
                    endedAtEpochMs = 500,
                    note = "x".repeat(2_001),
                    points = listOf(PointDto(1_000, 91.0, 23.7), PointDto(1_100, Double.NaN, 0.0, -1f)),
                    motion = listOf(MotionDto(1_000, 50, -1, listOf(0.1f))),
                ),
            ),
            serviceRecords = listOf(ServiceRecordDto(itemIndex = 1, atEpochMs = 4_000, sessionIndex = 0)),
            destinations = listOf(DestinationDto(name = " ", lat = 0.0, lon = 181.0)),
            settings = SettingsDto(scoreBrakingHalfMark = 0.0, pillionNames = listOf("a".repeat(999), "b".repeat(999))),
        )
        // The expected order is: trip timing, note, points, motion, service records, settings,
        // destinations. The two 999-character pillion names and the latitude of 0.0 produce no
        // message.
        assertEquals(
            listOf(
                "Ride starting 1000 ends before it begins.",
                "A ride note is 2001 characters long; the limit is 2000.",
                "A route point at 1000 in the ride starting 1000 has a coordinate off the earth (91.0, 23.7).",
                "A route point at 1100 in the ride starting 1000 has a coordinate that is not a number (NaN, 0.0).",
                "A route point at 1100 has a speed of -1.0.",
                "A motion row at 1000 has 1 values, expected 18.",
                "A motion row at 1000 has a negative sample count.",
                "A service job on 4000 points at service line 1, which the file does not contain.",
                "A service job on 4000 points at visit 0, which the file does not contain.",
                "The scoring calibration in this file has a number that is not a positive value.",
                "A saved destination has no name.",
                "Saved destination \" \" has longitude 181.0, which is off the earth.",
            ),
            broken.problems(),
        )
        // An empty file has nothing to restore; an empty destinations list counts as none.
        assertEquals(listOf("The backup contains nothing to restore."), Backup().problems())
        // An empty destinations list does not make the backup non-empty.
        assertTrue(Backup(destinations = emptyList()).counts().isEmpty)
    }
}
