/*
 * Tests CsvExport's text tables. Trip rows are sorted by id, numbers are formatted the same under
 * any default locale, and times are ISO UTC instants. escape() quotes fields containing commas or
 * quotes and defuses leading formula characters. Each other table (stops, route, motion, fuel,
 * service history) has its own column order and precision.
 */
package gr.ixbera.qikstart.domain.export

import gr.ixbera.qikstart.domain.insights.TripStats
import gr.ixbera.qikstart.domain.recording.AxisStats
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class CsvExportTest {

    @Test
    fun tripsAreSortedWithLocaleFreeNumbersAndUtcTimes() {
        val default = Locale.getDefault()
        // The German locale uses a comma as its decimal separator, so any locale-sensitive
        // formatting would corrupt the CSV. The finally block restores the default for other
        // tests.
        Locale.setDefault(Locale.GERMANY)
        try {
            // Trace for id 2: start 86_400_000 ms is 1970-01-02. The end adds 600 + 120 = 720 s,
            // giving 00:12. 12_345.6 m becomes 12.346 km, and 101.26 becomes 101.3. Id 2 is listed
            // first but written second.
            val csv = CsvExport.trips(
                listOf(
                    TripStats(2, 86_400_000, 12_345.6, 600, 120, 101.26, 61.7, 1),
                    TripStats(1, 0, 500.0, 60, 0, 30.0, 30.0, 0),
                ),
            ).lines()
            assertEquals("trip_id,started_utc,ended_utc,distance_km,moving_seconds,stopped_seconds,total_seconds,stop_count,max_speed_kmh,avg_speed_kmh", csv[0])
            assertEquals("1,1970-01-01T00:00:00Z,1970-01-01T00:01:00Z,0.500,60,0,60,0,30.0,30.0", csv[1])
            assertEquals("2,1970-01-02T00:00:00Z,1970-01-02T00:12:00Z,12.346,600,120,720,1,101.3,61.7", csv[2])
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun fieldsAreQuotedAndFormulasDefused() {
        // A comma or quote forces quoting, with inner quotes doubled. A leading = or - gets an
        // apostrophe before quoting. A plain negative number like -12.5 is left alone.
        assertEquals("plain", CsvExport.escape("plain"))
        assertEquals("\"a,b\"", CsvExport.escape("a,b"))
        assertEquals("\"say \"\"hi\"\"\"", CsvExport.escape("say \"hi\""))
        assertEquals("'=1+2", CsvExport.escape("=1+2"))
        assertEquals("\"'=a,b\"", CsvExport.escape("=a,b"))
        assertEquals("'-", CsvExport.escape("-"))
        assertEquals("-12.5", CsvExport.escape("-12.5"))
        assertEquals("", CsvExport.escape(""))
    }

    @Test
    fun eachTableWritesItsOwnColumns() {
        // Coordinates are written to six decimals (38.1234567 becomes 38.123457), missing ones
        // become empty fields, and rows are ordered by the first field.
        val stops = CsvExport.stops(listOf(StopRow(2, 0, 30), StopRow(1, 5_000, 60, 38.1234567, 23.5, "=cafe"))).lines()
        assertEquals("1,1970-01-01T00:00:05Z,60,38.123457,23.500000,'=cafe", stops[1])
        assertEquals("2,1970-01-01T00:00:00Z,30,,,", stops[2])
        // A route speed of 10 m/s is written as 36.0 km/h.
        assertEquals("1,1970-01-01T00:00:00Z,38.000000,23.000000,36.0", CsvExport.route(listOf(RouteRow(1, 0, 38.0, 23.0, 10f))).lines()[1])
        val axis = AxisStats(-1.5f, 2.25f, 0.125f)
        val motion = CsvExport.motion(listOf(MotionRow(1, 0, 50, 40, axis, axis, axis, AxisStats.ZERO, AxisStats.ZERO, AxisStats.ZERO))).lines()
        // The 22 columns are 4 leading fields plus 6 axes times 3 statistics.
        assertEquals(22, motion[0].split(',').size)
        assertEquals("1,1970-01-01T00:00:00Z,50,40,-1.500,2.250,0.125", motion[1].split(',').take(7).joinToString(","))
        // The fuel row writes the odometer to 1 decimal, litres and price to 3, total to 2, and
        // the full-tank flag as yes/no.
        assertEquals("1970-01-01T00:00:00Z,10000.0,12.000,1.900,22.80,no,BP,", CsvExport.fuel(listOf(FuelRow(0, 10_000.0, 12.0, 1.9, 22.8, false, "BP"))).lines()[1])
        assertEquals("1970-01-01T00:00:00Z,12000.0,Moto Bros,,3,", CsvExport.serviceHistory(listOf(ServiceVisitRow(0, 12_000.0, "Moto Bros", jobCount = 3))).lines()[1])
    }
}
