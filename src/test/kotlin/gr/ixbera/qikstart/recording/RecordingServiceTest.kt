/*
 * Drives the real RecordingService under Robolectric. A ride is started through the service's
 * public start call, GPS fixes and accelerometer events are pushed through shadow system services,
 * and the test waits for the recorder's state and the stored trip to catch up. Start, stop and
 * notification actions only queue an intent here, so each one is handed to the same service
 * controller with a fresh start id. The recorder's work does not finish on the test thread, so
 * waitUntil keeps idling the main looper until a condition holds. Settings and the database are
 * shared between tests, so setUp resets what a ride depends on.
 */
package gr.ixbera.qikstart.recording

import android.Manifest
import android.app.Notification
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.SoundPool
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.R
import gr.ixbera.qikstart.domain.RecordingState
import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import gr.ixbera.qikstart.service.RecordingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSoundPool
import java.time.Duration

/** Rides recorded through RecordingService as the Ride tab starts it, with GPS and sensors fed as the phone would. */
@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app: QikStartApplication = ApplicationProvider.getApplicationContext()
    private val container = app.container
    private val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Fix timestamps and the expected stop and end times are all offsets from base.
     */
    private val base = System.currentTimeMillis()
    private lateinit var service: ServiceController<RecordingService>
    /**
     * Each startCommand takes the next id.
     */
    private var startId = 1

    @Before
    fun setUp() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Adds an accelerometer for the service to subscribe to; startRide waits for that
        // subscription.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // Settings and the database outlive a test in this JVM: set what the ride depends on.
        container.settings.setIndicatorEnabled(false)
        // rideToPendingEnd and the undo test are timed against the 60 s stationary window set
        // here.
        container.settings.setAutoEndConfig(AutoEndConfig(stationarySeconds = 60, distanceFromStartMetres = 100))
        // The app's start recovers whatever an earlier test left open; let it finish first.
        waitUntil("start-up recovery") { runBlocking { container.trips.openTrips().isEmpty() } }
    }

    @Test
    fun rideRecordedFromStartIntentToStoredTrip() = runBlocking {
        val tripId = startRide()
        // The accelerometer reads gravity; then 10 s riding north at 10 m/s, an 8 s stop, 5 s riding on.
        repeat(23) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setTimestamp(it * 1_000_000_000L).setValues(floatArrayOf(0.3f, 0.1f, 9.8f)).build(),
            )
        }
        // The rider moves 10 m north per second up to t=9 and holds at 90 m while speed is 0 for
        // t=10 to 17. From t=18 the rider moves 10 m more each second, reaching 140 m at t=22.
        feed(tripId, (0..22).map { t -> fix(t, 10.0 * (minOf(t, 9) + maxOf(t - 17, 0)), if (t in 10..17) 0f else 10f) })
        waitUntil("foreground notification") { notification().extras.getString(Notification.EXTRA_TITLE) == "Recording ride" }
        // Tapping it opens the app's launcher activity.
        assertEquals("gr.ixbera.qikstart.MainActivity", shadowOf(notification().contentIntent).savedIntent.component?.className)

        // stop only queues its intent, and send delivers it to the running service.
        RecordingService.stop(app)
        send(shadowOf(app).nextStartedService)
        waitUntil("finished") { container.recorder.state.value == RecordingState.Finished(tripId) }

        val trip = container.trips.byId(tripId)!!
        assertFalse(trip.isOpen)
        // 140 m is the last fix's offset from the start. Moving time is 0 to 10 s plus 18 to 22 s,
        // which makes 14 s. The stop runs from the first zero-speed fix at 10 s to movement again
        // at 18 s.
        assertEquals(140.0, trip.distanceMetres, 1.0)
        assertEquals(14L, trip.movingSeconds)
        assertEquals(8L, trip.stoppedSeconds)
        val stops = container.trips.stopsOf(tripId)
        assertEquals(listOf(8L), stops.map { it.durationSeconds })
        assertEquals(base + 10_000, stops[0].startedAtEpochMs)
        assertEquals(1, container.trips.facts(tripId)!!.stopCount)
        assertEquals(23, container.trips.pointCount(tripId))
        val motion = container.trips.motionFor(tripId)
        assertTrue(motion.isNotEmpty())
        // The first motion bucket's mean on z equals the 9.8 fed on z.
        assertEquals(9.8f, motion[0].accelZMean, 0.01f)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun pauseAndResumeThroughTheNotificationsActions() = runBlocking {
        val tripId = startRide()
        feed(tripId, listOf(fix(0, 0.0, 10f)))
        tapAction("Pause")
        waitUntil("paused") { container.recorder.state.value is RecordingState.Paused }
        // Pausing drops the GPS subscription.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty())

        tapAction("Resume")
        waitUntil("listening again") { shadowOf(locations).getLocationUpdateListeners().isNotEmpty() }
        feed(tripId, listOf(fix(30, 20.0, 10f)))
        waitUntil("live speed") { (container.recorder.state.value as RecordingState.Recording).currentSpeedMps == 10f }
        // The paused span is no track: the 30 s gap to the fix after resuming adds neither time nor distance.
        val live = container.recorder.state.value as RecordingState.Recording
        // Moving time, stopped time and distance all stay at zero.
        assertEquals(listOf(0L, 0L, 0.0), listOf(live.movingSeconds, live.stoppedSeconds, live.distanceMetres))
        assertEquals(2, container.trips.pointCount(tripId))
    }

    @Test
    fun autoEndUndoKeepsRecordingAndFinishNowEndsAtTheLastMovement() = runBlocking {
        val tripId = startRide()
        rideToPendingEnd(tripId)
        tapAction("Undo")
        waitUntil("listening after undo") { shadowOf(locations).getLocationUpdateListeners().isNotEmpty() }
        assertTrue(container.recorder.state.value is RecordingState.Recording)
        // The stationary window restarts at the first slow fix after undo: 59 s more keep recording...
        feed(tripId, (82..141).map { fix(it, 200.0, 0f) })
        assertTrue(container.recorder.state.value is RecordingState.Recording)
        // ...and 60 s end the ride again.
        feed(tripId, listOf(fix(142, 200.0, 0f)))
        waitUntil("pending end again") { container.recorder.state.value is RecordingState.PendingEnd }

        tapAction("Finish now")
        waitUntil("finished") { container.recorder.state.value == RecordingState.Finished(tripId) }
        val trip = container.trips.byId(tripId)!!
        assertFalse(trip.isOpen)
        assertEquals(base + 20_000, trip.endedAtEpochMs)
    }

    @Test
    fun discardDuringPendingEndDeletesTheRide() = runBlocking {
        val tripId = startRide()
        rideToPendingEnd(tripId)
        container.recorder.discardPendingEnd()
        assertEquals(RecordingState.Idle, container.recorder.state.value)
        assertNull(container.trips.byId(tripId))
        assertEquals(0, container.trips.pointCount(tripId))
    }

    @Test
    fun openTripIsRecoveredAtStart() = runBlocking {
        val vehicleId = container.vehicles.ensureActiveVehicle().id
        // Opens a trip an hour before base and stores its progress without ever ending it.
        val tripId = container.trips.startOpenTrip(vehicleId, base - 3_600_000)
        // As the assertions below show, 5,000 is the distance in metres, and 600 and 120 are the
        // moving and stopped seconds.
        container.trips.updateProgress(tripId, 5_000.0, 600, 120, 80.0, 25.0)
        // Running the application's onCreate again triggers the same start-up recovery that setUp
        // waits on.
        app.onCreate()
        waitUntil("recovered") { runBlocking { container.trips.openTrips().isEmpty() } }
        val trip = container.trips.byId(tripId)!!
        // No end was written: it is the start plus the moving and stopped time.
        assertEquals(base - 3_600_000 + 720_000, trip.endedAtEpochMs)
        assertEquals(5_000.0, trip.distanceMetres, 0.0)
    }

    @Test
    fun indicatorTicksWhileRecordingWithTheTickOnAndNotWhenOff() = runBlocking {
        container.settings.setIndicatorEnabled(true)
        startRide()
        val pool = soundPool()
        // Three ticks with the indicator on play both sounds.
        repeat(3) { tick() }
        assertTrue(pool.wasResourcePlayed(R.raw.indicator_a))
        assertTrue(pool.wasResourcePlayed(R.raw.indicator_b))

        container.settings.setIndicatorEnabled(false)
        // One tick passes before the record of played sounds is cleared, so only the three ticks
        // after it are checked.
        tick()
        pool.clearPlayed()
        repeat(3) { tick() }
        assertFalse(pool.wasResourcePlayed(R.raw.indicator_a) || pool.wasResourcePlayed(R.raw.indicator_b))
    }

    /** Starts a ride as RecordingService.start does from the Ride tab, and waits for the GPS and sensor subscriptions. */
    private fun startRide(): Long {
        // start only queues the intent. Building the service from that intent and calling
        // startCommand is what runs it.
        RecordingService.start(app, vehicleId = 0)
        service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, startId++)
        // The Recording state alone is not enough: fixes and sensor events sent before the
        // location and sensor listeners are registered would reach no one.
        waitUntil("recording") {
            container.recorder.state.value is RecordingState.Recording &&
                shadowOf(locations).getLocationUpdateListeners().isNotEmpty() &&
                shadowOf(sensors).listeners.isNotEmpty()
        }
        return (container.recorder.state.value as RecordingState.Recording).tripId
    }

    /** 20 s riding north at 10 m/s, then standing still: auto-end starts its countdown 60 s later. */
    private fun rideToPendingEnd(tripId: Long) {
        // 21 fixes 10 m apart reach 200 m at t=20. Then 61 still fixes at 200 m run from t=21 to
        // t=81, 60 s after the first still fix.
        feed(tripId, (0..20).map { fix(it, it * 10.0, 10f) })
        feed(tripId, (21..81).map { fix(it, 200.0, 0f) })
        waitUntil("pending end") { container.recorder.state.value is RecordingState.PendingEnd }
        // Back-dated to the last movement.
        assertEquals(base + 20_000, (container.recorder.state.value as RecordingState.PendingEnd).endedAtMs)
    }

    /** A GPS fix [t] seconds into the ride, [north] metres north of the start. */
    private fun fix(t: Int, north: Double, speed: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        // Converts metres north into degrees of latitude at 111,194.9 m per degree.
        latitude = 37.9 + north / 111_194.9
        longitude = 23.7
        this.speed = speed
        accuracy = 5f
        time = base + t * 1_000L
    }

    /** Feeds [fixes] as the GPS receiver would and waits until the recorder has stored their points. */
    private fun feed(tripId: Long, fixes: List<Location>) {
        // Counting from the points already stored lets feed work on a trip that already has
        // points. It assumes one stored point per fix.
        val expected = runBlocking { container.trips.pointCount(tripId) } + fixes.size
        fixes.forEach { shadowOf(locations).simulateLocation(it) }
        waitUntil("${fixes.size} fixes stored") { runBlocking { container.trips.pointCount(tripId) } >= expected }
    }

    private fun notification(): Notification = shadowOf(service.get()).lastForegroundNotification

    /** Taps a notification action and hands its intent to the running service, as Android would. */
    private fun tapAction(title: String) {
        // The action can only be tapped once the service has posted a notification that carries
        // it.
        waitUntil("action $title") { notification().actions.orEmpty().any { it.title == title } }
        // Sending the action's PendingIntent only queues a service start; the next line delivers
        // it.
        notification().actions.first { it.title == title }.actionIntent.send()
        send(shadowOf(app).nextStartedService)
    }

    private fun send(intent: android.content.Intent) {
        service.withIntent(intent).startCommand(0, startId++)
    }

    private fun tick() {
        // Advances the main looper's clock by one second, then sleeps 300 ms of real time so work
        // on other threads can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(300)
    }

    private fun soundPool(): ShadowSoundPool {
        // Reads the service's private indicator field and that object's private pool by
        // reflection, so renaming either field breaks this helper.
        val indicator = RecordingService::class.java.getDeclaredField("indicator").apply { isAccessible = true }.get(service.get())
        val pool = indicator.javaClass.getDeclaredField("pool").apply { isAccessible = true }.get(indicator) as SoundPool
        return shadowOf(pool)
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        // The limit is 10 s of real time. Each pass runs pending main-looper work and then sleeps
        // 5 ms.
        val end = System.nanoTime() + 10_000_000_000L
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
