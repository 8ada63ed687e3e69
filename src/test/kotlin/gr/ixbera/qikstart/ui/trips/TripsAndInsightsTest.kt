/*
 * Drives the real app under Robolectric. Each test seeds rides straight into the container's trip
 * store through ride(), marks onboarding seen, launches MainActivity, then waits for on-screen
 * text and taps it through the compose rule. clean() runs before and after every test because the
 * database and settings survive between tests in one JVM. Text is found by substring on the
 * unmerged tree, and every wait gives up after 10 seconds.
 */
package gr.ixbera.qikstart.ui.trips

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import gr.ixbera.qikstart.MainActivity
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.data.local.TripStopEntity
import gr.ixbera.qikstart.domain.insights.Insights
import gr.ixbera.qikstart.ui.components.APP_LOCK_UNLOCK
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Trips tab, a ride's detail and the Insights tab, through the nav host with rides stored as the recorder stores them. */
@RunWith(RobolectricTestRunner::class)
class TripsAndInsightsTest {
    /**
     * The rule is empty because each test starts the activity with ActivityScenario; the rule only
     * queries and waits on whatever composition is showing.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<QikStartApplication>()
    private val container get() = app.container
    private val zone = ZoneId.systemDefault()
    /**
     * Local midnight of the day in the system zone, in epoch milliseconds; day headings are
     * formatted in that same zone.
     */
    private fun startOf(day: LocalDate) = day.atStartOfDay(zone).toInstant().toEpochMilli()

    /** A finished ride as TripRecorderImpl leaves it: an open trip, its points and stops, then finalise. */
    private fun ride(startMs: Long, metres: Double, movingSeconds: Long, stops: List<Long> = emptyList(), gapMs: Long = 0): Long = runBlocking {
        val trips = container.trips
        val id = trips.startOpenTrip(container.vehicles.ensureActiveVehicle().id, startMs)
        // Points fall at 0 s, 1 s and 2 s plus gapMs. A gapMs of 45_000 puts the third point at 47
        // s, a 46 s jump the detail screen is expected to show as "1 gap · 46s".
        listOf(0L, 1_000L, 2_000L + gapMs).forEachIndexed { i, at -> trips.addPoint(id, startMs + at, 37.98 + i * 0.001, 23.72, 10f) }
        stops.forEachIndexed { i, seconds ->
            trips.addStop(TripStopEntity(tripId = id, startedAtEpochMs = startMs + (i + 1) * 60_000L, durationSeconds = seconds, latitude = 37.98, longitude = 23.72))
        }
        val stopped = stops.sum()
        // The ride ends after moving plus stopped seconds, with max 90 and an average of metres
        // over total seconds times 3.6. For example, 7_500 m over 780 + 120 s is 30 km/h.
        trips.finalise(id, startMs + (movingSeconds + stopped) * 1_000, metres, movingSeconds, stopped, 90.0, metres / (movingSeconds + stopped) * 3.6)
        id
    }

    /** The database and the settings outlive a test in this JVM. */
    @Before
    @After
    fun clean() = runBlocking {
        container.settings.setAppLock(false)
        container.reset.deleteAllRides()
        // Makes runBlocking yield Unit, so clean() stays a void method that JUnit accepts.
        Unit
    }

    private fun launch(): ActivityScenario<MainActivity> {
        // Set before launch so onboarding does not stand in front of the tabs the tests tap.
        runBlocking { container.settings.setOnboardingSeen(true) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun shown(text: String) =
        rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun expect(text: String) = rule.waitUntil(10_000) { shown(text) }

    private fun tap(text: String) {
        expect(text)
        // Matches exact text on the merged tree, so a clickable row that carries the text in a
        // child matches; the first such node is taken.
        val node = rule.onAllNodes(hasText(text) and hasClickAction())[0]
        // Scrolling fails when no scrollable parent holds the node. That failure is ignored so
        // nodes on fixed screens can still be tapped.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun top(text: String) =
        rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().single().boundsInRoot.top

    @Test
    fun tripsListsRidesByDayOpensOneAndDeletesIt() {
        val today = LocalDate.now(zone)
        val yesterday = today.minusDays(1)
        // Yesterday's ride is 2_100 s moving plus a 300 s stop, 2_400 s in all: the "40 min" and
        // "5 min" checked below.
        val old = ride(startOf(yesterday) + 9 * 3_600_000L, 12_300.0, 2_100, stops = listOf(300), gapMs = 45_000)
        ride(startOf(today) + 60_000, 5_000.0, 600)
        // Today's rides give 5.0 + 7.5 km and 600 + 780 + 120 = 1_500 s, hence the day line "12.5
        // km · 25 min".
        ride(startOf(today) + 180_000, 7_500.0, 780, stops = listOf(120))
        val day = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.getDefault())
        launch().use {
            tap("Trips")
            expect("12.5 km · 25 min")
            expect("12.3 km · 40 min")
            // Newest day first.
            assertTrue(top(today.format(day)) < top(yesterday.format(day)))
            expect("15 min · 1 stop · avg 30 · max 90 km/h")

            tap("12.3 km")
            expect("TOTAL TIME")
            expect("40 min")
            expect("1 stop")
            expect("5 min")
            expect("1 gap · 46s")

            tap("Delete this ride")
            tap("Delete")
            rule.waitUntil(10_000) { shown("12.5 km · 25 min") && !shown("12.3 km") }
            assertNull(runBlocking { container.trips.byId(old) })
        }
    }

    @Test
    fun withTheAppLockOnASecurePhoneLocksTheList() {
        runBlocking { container.settings.setAppLock(true) }
        val keyguard = shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
        // Both the no-argument form and the per-user form (user 0) are set, so either query
        // reports a secure device.
        keyguard.setIsDeviceSecure(true)
        keyguard.setIsDeviceSecure(0, true)
        ride(startOf(LocalDate.now(zone)) + 60_000, 12_300.0, 2_100)
        launch().use {
            tap("Trips")
            expect(APP_LOCK_UNLOCK)
            expect("before showing your ride history")
            assertFalse(shown("12.3 km"))
        }
    }

    @Test
    fun insightsShowsTheMonthAndItsRecordsAndOpensARide() {
        val monthStart = Insights.monthStartMs(System.currentTimeMillis(), zone)
        // This ride starts one day before the month, so last month holds 50 km. This month's 12.5
        // km is then 75% down, and all three rides sum to 62.5 km.
        ride(monthStart - 86_400_000L, 50_000.0, 3_600)
        ride(monthStart + 1_000, 5_000.0, 600)
        ride(monthStart + 2_000, 7_500.0, 780, stops = listOf(120))
        launch().use {
            tap("Insights")
            expect("3 rides recorded so far")
            expect("12.5 km")
            expect("Last month: 50.0 km over 1 ride. Down 75% on last month.")
            expect("LONGEST RIDE")
            expect("62.5 km")
            expect("50.0 km")
            tap("7.5 km")
            expect("← Ride history")
            // The 120 s stop of the 7.5 km ride.
            expect("2 min")
            expect("1 stop")
        }
    }

    @Test
    fun exportWritesThisMonthsRidesAsAPdfAndOffersIt() {
        val monthStart = Insights.monthStartMs(System.currentTimeMillis(), zone)
        // One report row per ride of this month: 45 rows run onto a second page; last month's rides add none.
        repeat(45) {
            ride(monthStart + it * 1_000L, 1_000.0, 120)
            ride(monthStart - (it + 1) * 3_600_000L, 1_000.0, 120)
        }
        launch().use {
            tap("Insights")
            tap("Export this month as PDF")
            expect("Report saved as qikstart-report-")
        }
        // Exports land under the external files dir, or under filesDir when that is null; single()
        // demands exactly one report file.
        val pdf = File(app.getExternalFilesDir(null) ?: app.filesDir, "exports").listFiles()!!.single()
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
        val text = pdf.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-"))
        assertTrue(text.contains("/Count 2 "))
        // Drains the started-activity queue until it finds the chooser. The sequence ends at null,
        // and first() throws if no chooser was started.
        val chooser = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
    }
}
