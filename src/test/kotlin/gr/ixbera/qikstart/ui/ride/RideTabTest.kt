package gr.ixbera.qikstart.ui.ride

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import gr.ixbera.qikstart.MainActivity
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.data.share.ShareState
import gr.ixbera.qikstart.domain.RecordingState
import gr.ixbera.qikstart.domain.compare.GeocodedPlace
import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import gr.ixbera.qikstart.domain.share.GroupCode
import gr.ixbera.qikstart.service.RecordingService
import gr.ixbera.qikstart.stubs.GeocodeServer
import gr.ixbera.qikstart.stubs.StubServer
import gr.ixbera.qikstart.stubs.StubServers
import gr.ixbera.qikstart.ui.components.BEAT_THE_CAR_LABEL
import gr.ixbera.qikstart.ui.components.RIDE_WEATHER_LABEL
import gr.ixbera.qikstart.ui.components.SHARE_CODE_READY_TITLE
import gr.ixbera.qikstart.ui.components.SHARE_TITLE
import gr.ixbera.qikstart.ui.components.WEATHER_DISABLED
import gr.ixbera.qikstart.ui.screens.BACKGROUND_LOCATION_LATER
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

/** The Ride tab through the app's nav host, its servers replaced by stubs/ and the phone's host played by Robolectric. */
@RunWith(RobolectricTestRunner::class)
class RideTabTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<QikStartApplication>()
    private val container get() = app.container
    private val locations get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var base = System.currentTimeMillis()

    @Before
    fun setUp() = runBlocking {
        // Android keeps one AndroidViewModelFactory per process, made with the first Application; Robolectric
        // makes a new Application for each test, so without this the view-models would serve an earlier test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // Settings and the database outlive a test in this JVM: set what the Ride tab depends on.
        with(container.settings) {
            setOnboardingSeen(true)
            setIndicatorEnabled(false)
            setWeatherEnabled(false)
            setUpdateDismissedVersion(0)
            setDestinations(emptyList())
            setAutoEndConfig(AutoEndConfig(stationarySeconds = 60, distanceFromStartMetres = 100))
        }
        waitUntil("start-up recovery") { runBlocking { container.trips.openTrips().isEmpty() } }
    }

    /** A ride left running would go on asking for fixes after this test's permissions are gone. */
    @After
    fun endRide() = runBlocking { container.recorder.stopManually() }

    @Test
    fun startAsksForPermissionsThenRecordsAndStopShowsTheFinishedRide() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("START")
            // Nothing granted yet: START asks for location and notifications and starts no ride.
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
                assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))
            }
            assertNull(shadowOf(app).peekNextStartedService())

            val tripId = startRide()
            feed(tripId, (0..20).map { fix(it, it * 10.0, 10f) })
            expect("0.2 km")
            tap("STOP")
            expect("Ride saved")
            expect("MAXIMUM")
            tap("DONE")
            expect("START")
            assertEquals(RecordingState.Idle, container.recorder.state.value)
        }
    }

    @Test
    fun pendingEndOffersUndoFinishNowAndDiscard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val tripId = startRide()
            // 20 s riding, then standing still: auto-end starts its countdown 60 s later.
            feed(tripId, (0..20).map { fix(it, it * 10.0, 10f) })
            feed(tripId, (21..81).map { fix(it, 200.0, 0f) })
            expect("UNDO")
            expect("FINISH NOW")
            tap("DISCARD")
            expect("START")
            assertNull(runBlocking { container.trips.byId(tripId) })
        }
    }

    @Test
    fun joiningWithAWrongCodeShowsTheProblemAndSettingUpAGroupShowsItsCode() {
        ActivityScenario.launch(MainActivity::class.java).use {
            expect(GroupCode.HINT)
            type("Group code", "ab0")
            expect("A code never contains 0, O, 1 or I")
            type("Group code", "zzzz 2345")
            tap("JOIN")
            expect("No ride is using that code")

            tap(SHARE_TITLE)
            expect(SHARE_CODE_READY_TITLE)
            val live = container.share.state.value as ShareState.Live
            assertEquals(GroupCode.LENGTH, live.code!!.length)
            expect(live.code!!)
        }
    }

    @Test
    fun destinationAddedByAddressIsRacedToWithTheCarsLiveEstimateAndResult() {
        runBlocking {
            container.destinations.save("Work", GeocodedPlace("Port of Piraeus", 37.9420, 23.6465))
            container.settings.setLiveCarEstimate(true)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            tap(BEAT_THE_CAR_LABEL)
            tap("DESTINATION")
            tap("Add a destination")
            tap("ADD A DESTINATION")
            type("Address or place", "syntagma athens")
            tap("FIND IT")
            expect("Syntagma Square, 105 63 Athens, Greece")
            type("Name it", "Square")
            tap("SAVE DESTINATION")
            expect("Saved Square.")
            tap("BACK")

            // Neither is used yet, so "Work" is offered first; the rider picks the new one.
            expect("Work")
            tap("DESTINATION")
            tap("Square")
            tap("Done")
            val tripId = startRide()
            assertEquals("Square", runBlocking { container.trips.byId(tripId)!!.destName })
            assertTrue(runBlocking { container.destinations.allNow() }.first { it.name == "Square" }.lastUsedAt > 0)

            // 600 m south of the square: the car's time is frozen at the first fix, the live estimate follows.
            val south = 37.9755 - 600 / 111_194.9
            feed(tripId, listOf(fix(0, 0.0, 10f, south, 23.7348)))
            waitUntil("live estimate") { tick(); has("A car would take about") }
            // Riding north at 10 m/s arrives within a minute; the result card replaces the estimate.
            feed(tripId, (1..60).map { fix(it, it * 10.0, 10f, south, 23.7348) })
            waitUntil("result") { tick(); has("YOU VS GOOGLE'S CAR") }
            tap("STOP")
            expect("Ride saved")
            expect("YOU VS GOOGLE'S CAR")
        }
    }

    @Test
    fun geocoderOutOfReachShowsWhyTheAddressWasNotFound() {
        // This run's geocoder address points at a port nothing listens on any more.
        val live = System.getProperty(GEOCODE)
        System.setProperty(GEOCODE, GeocodeServer().start().also { it.close() }.address)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                tap("Add a destination")
                tap("ADD A DESTINATION")
                type("Address or place", "syntagma athens")
                tap("FIND IT")
                expect("Could not reach the geocoder")
            }
        } finally {
            System.setProperty(GEOCODE, live)
        }
    }

    @Test
    fun weatherCardSaysWhenWeatherIsOffAndShowsTheForecastWhenOn() {
        ActivityScenario.launch(MainActivity::class.java).use { expect(WEATHER_DISABLED) }
        runBlocking { container.settings.setWeatherEnabled(true) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ActivityScenario.launch(MainActivity::class.java).use {
            expect(RIDE_WEATHER_LABEL)
            // The forecast waits for a fix: the receiver reports one every so often until it shows.
            var t = 0
            waitUntil("forecast") {
                shadowOf(locations).simulateLocation(fix(t++, 0.0, 0f))
                has("°C")
            }
            expect("in the next 3h")
        }
    }

    @Test
    fun updateCardAppearsForANewerReleaseAndLaterHidesIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            expect("QikStart 0.45.0 is available")
            tap("Later")
            waitUntil("card hidden") { !has("is available") }
            waitUntil("dismissal saved") { runBlocking { container.settings.updateDismissedVersionNow() } == 57 }
        }
    }

    /** Grants what recording needs, presses START as the rider would and runs the service it starts, as Android would. */
    private fun startRide(): Long {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        tap("START")
        tap(BACKGROUND_LOCATION_LATER)
        waitUntil("service started") { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
        waitUntil("recording") {
            container.recorder.state.value is RecordingState.Recording && shadowOf(locations).getLocationUpdateListeners().isNotEmpty()
        }
        expect("STOP")
        base = System.currentTimeMillis()
        return (container.recorder.state.value as RecordingState.Recording).tripId
    }

    /** A GPS fix [t] seconds into the ride, [north] metres north of ([lat], [lon]). */
    private fun fix(t: Int, north: Double, speed: Float, lat: Double = 37.9, lon: Double = 23.7) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat + north / 111_194.9
        longitude = lon
        this.speed = speed
        accuracy = 5f
        time = base + t * 1_000L
    }

    /** Feeds [fixes] as the GPS receiver would and waits until the recorder has stored them. */
    private fun feed(tripId: Long, fixes: List<Location>) {
        val expected = runBlocking { container.trips.pointCount(tripId) } + fixes.size
        fixes.forEach { shadowOf(locations).simulateLocation(it) }
        waitUntil("${fixes.size} fixes stored") { runBlocking { container.trips.pointCount(tripId) } >= expected }
    }

    private fun has(text: String) =
        rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun expect(text: String) = waitUntil(text) { has(text) }

    /** Lets a second pass on the main thread's clock, where the Ride tab's timers run. */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun tap(text: String) {
        expect(text)
        val clickable = rule.onAllNodes(hasText(text) and hasClickAction())
        val node = if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable[0] else rule.onAllNodes(hasText(text))[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) {
        expect(label)
        val field = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
        runCatching { field.performScrollTo() }
        field.performTextReplacement(text)
        rule.waitForIdle()
    }

    /** Waits for [cond], running what the app posted to the main thread meanwhile (the test thread is that thread). */
    private fun waitUntil(what: String, cond: () -> Boolean) = rule.waitUntil(what, 20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        cond()
    }

    companion object {
        private const val GEOCODE = "qikstart.server.geocode"
        private lateinit var servers: List<StubServer>

        @BeforeClass @JvmStatic
        fun startServers() {
            servers = StubServers.startAll()
        }

        @AfterClass @JvmStatic
        fun stopServers() = servers.forEach { it.close() }
    }
}
