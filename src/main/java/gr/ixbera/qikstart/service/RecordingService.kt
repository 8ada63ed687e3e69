package gr.ixbera.qikstart.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.audio.AudioIndicator
import gr.ixbera.qikstart.data.share.ShareState
import gr.ixbera.qikstart.di.AppContainer
import gr.ixbera.qikstart.domain.LocationFix
import gr.ixbera.qikstart.domain.RecordingState
import gr.ixbera.qikstart.domain.compare.RideDestination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service hosting an active ride. It surfaces the live recording as an
 * ongoing notification and handles the ride control actions dispatched back here.
 *
 * All capture/persistence logic lives in [gr.ixbera.qikstart.domain.TripRecorder];
 * this service is a thin lifecycle + notification shell around it.
 */
class RecordingService : Service() {

    private lateinit var container: AppContainer
    /**
     * SupervisorJob keeps a failing child from cancelling the state collectors or the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var indicator: AudioIndicator
    private var indicatorEnabled = false
    private var recording = false

    /** Publishing job for the current share session; null when not sharing. */
    private var shareJob: Job? = null
    /** Latest fix from the location stream, consumed at the chosen publish cadence. */
    private var latestFix: LocationFix? = null

    override fun onCreate() {
        super.onCreate()
        container = (application as QikStartApplication).container
        RecordingNotifications.ensureChannel(this)
        indicator = AudioIndicator(this, scope)

        // Track the audio-indicator setting, and re-derive audibility whenever it or the
        // recording state changes.
        scope.launch {
            container.settings.indicatorEnabled.collect { enabled ->
                indicatorEnabled = enabled
                // Both collectors call update, because audibility depends on the setting and the
                // recording flag together.
                indicator.update(recording, indicatorEnabled)
            }
        }

        scope.launch {
            container.recorder.state.collect { state ->
                recording = state is RecordingState.Recording
                indicator.update(recording, indicatorEnabled)

                if (state is RecordingState.Idle || state is RecordingState.Finished) {
                    if (state is RecordingState.Finished) {
                        // Publishing is cancelled before the session is ended, so no fix is
                        // published after endAfterRide.
                        shareJob?.cancel()
                        shareJob = null
                        container.share.endAfterRide()
                    }
                    // Update the notification and wind the service down once it was started.
                    RecordingNotifications.update(this@RecordingService, state)
                    // The scope runs on Main.immediate, so the collector's first pass happens
                    // inside onCreate, before onStartCommand has promoted the service. The started
                    // flag keeps that initial Idle from stopping the service before ACTION_START
                    // is handled.
                    if (started) stopSelf()
                } else {
                    RecordingNotifications.update(this@RecordingService, state)
                    promoteToForeground(state)
                }
            }
        }
    }

    /**
     * Set only by promoteToForeground and never reset; it gates stopSelf in the state collector.
     */
    private var started = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Promote immediately with whatever state value is currently available,
                // THEN run the start work; the state collector in onCreate re-builds the
                // notification once the recorder emits a new state.
                promoteToForeground(container.recorder.state.value)
                val vehicleId = intent.getLongExtra(EXTRA_VEHICLE_ID, 0L)
                val pillion = intent.getStringExtra(EXTRA_PILLION)?.takeIf { it.isNotBlank() }
                // Destination rides along to the recorder from the very start; a zero or
                // non-finite coordinate means none was given.
                val lat = intent.getDoubleExtra(EXTRA_DEST_LAT, Double.NaN)
                val lon = intent.getDoubleExtra(EXTRA_DEST_LON, Double.NaN)
                val name = intent.getStringExtra(EXTRA_DEST_NAME)
                val destination = if (
                    lat.isFinite() && lon.isFinite() && lat != 0.0 && lon != 0.0
                ) {
                    // With lat = 0.0 and lon = 23.7 there is no destination; a null name becomes
                    // an empty string.
                    RideDestination(name = name.orEmpty(), lat = lat, lon = lon)
                } else null
                val shareOn = intent.getBooleanExtra(EXTRA_SHARE, false)
                if (shareOn) {
                    startSharing(intent.getStringExtra(EXTRA_SHARE_NAME))
                } else {
                    // A fresh ride not sharing forgets any previous share session.
                    container.share.forget()
                }
                scope.launch {
                    // A missing extra reads as 0, so any id of 0 or less falls back to the active
                    // vehicle.
                    val resolvedId = if (vehicleId > 0) vehicleId else container.vehicles.ensureActiveVehicle().id
                    container.recorder.start(
                        vehicleId = resolvedId,
                        pillionName = pillion,
                        destination = destination,
                    )
                }
            }
            ACTION_PAUSE -> scope.launch { container.recorder.pause() }
            ACTION_RESUME -> scope.launch { container.recorder.resume() }
            ACTION_STOP -> scope.launch { container.recorder.stopManually() }
            ACTION_UNDO -> scope.launch { container.recorder.undoPendingEnd() }
        }
        // After the process is killed, the system may restart the service with a null intent; that
        // has no action and is ignored.
        return START_STICKY
    }

    /**
     * Livestreams this ride: joins the share session unless it is already live, then
     * publishes the latest fix while the session stays live. The cadence is re-read on
     * every tick so a change takes effect on the next tick without restarting.
     */
    private fun startSharing(displayName: String?) {
        // Only one publishing job may run; a second ACTION_START replaces the previous one.
        shareJob?.cancel()
        shareJob = scope.launch {
            // A session that is already Live is reused rather than joined again.
            if (container.share.state.value !is ShareState.Live) {
                val joined = container.share.begin(displayName)
                // If joining fails, the job ends without collecting fixes or publishing.
                if (!joined) return@launch
            }
            // Child of the share job; it only keeps the newest fix, and the loop below samples it
            // at its own cadence.
            val fixes = launch { container.locationSource.fixes().collect { latestFix = it } }
            try {
                // The loop ends once the share state leaves Live, for example after endAfterRide,
                // as well as on cancellation.
                while (isActive && container.share.state.value is ShareState.Live) {
                    val fix = latestFix
                    if (fix == null) {
                        delay(FIRST_FIX_POLL_MS)
                        continue
                    }
                    container.share.publish(fix.latitude, fix.longitude)
                    delay(container.settings.publishCadenceNow().intervalMs)
                }
            } finally {
                // Stops the location collection however the loop exits, including cancellation
                // during delay.
                fixes.cancel()
            }
        }
    }

    private fun promoteToForeground(state: RecordingState) {
        val notification = RecordingNotifications.build(this, state)
        // FOREGROUND_SERVICE_TYPE_LOCATION exists only from API 29; 0 means no type on older
        // releases.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else 0
        ServiceCompat.startForeground(this, RecordingNotifications.ID, notification, type)
        started = true
    }

    override fun onDestroy() {
        // Stop publishing, release the indicator and cancel all remaining work.
        shareJob?.cancel()
        shareJob = null
        indicator.release()
        // Also cancels the state collectors and any pending recorder calls.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "gr.ixbera.qikstart.START"
        const val ACTION_PAUSE = "gr.ixbera.qikstart.PAUSE"
        const val ACTION_RESUME = "gr.ixbera.qikstart.RESUME"
        const val ACTION_STOP = "gr.ixbera.qikstart.STOP"
        const val ACTION_UNDO = "gr.ixbera.qikstart.UNDO"
        const val EXTRA_VEHICLE_ID = "vehicleId"
        const val EXTRA_PILLION = "pillionName"
        const val EXTRA_DEST_LAT = "destLat"
        const val EXTRA_DEST_LON = "destLon"
        const val EXTRA_DEST_NAME = "destName"
        const val EXTRA_SHARE = "shareRide"
        const val EXTRA_SHARE_NAME = "shareName"

        /** Poll interval while waiting for the first fix after the share begins. */
        private const val FIRST_FIX_POLL_MS = 1_000L

        /**
         * Convenience for starting a fresh ride. Pass [vehicleId] to force a specific
         * bike; pass [pillionName] to record who rode along (null = solo ride). Pass a
         * [destination] to hand it to the recorder. Pass [share] = true to livestream
         * the ride.
         */
        fun start(
            context: Context,
            vehicleId: Long,
            pillionName: String? = null,
            share: Boolean = false,
            shareName: String? = null,
            destination: RideDestination? = null,
        ) {
            val intent = Intent(context, RecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_VEHICLE_ID, vehicleId)
                .putExtra(EXTRA_PILLION, pillionName)
                .putExtra(EXTRA_SHARE, share)
                .putExtra(EXTRA_SHARE_NAME, shareName)
            // Without a destination the extras are absent, so the service reads NaN and treats it
            // as none.
            if (destination != null) {
                intent.putExtra(EXTRA_DEST_LAT, destination.lat)
                    .putExtra(EXTRA_DEST_LON, destination.lon)
                    .putExtra(EXTRA_DEST_NAME, destination.name)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.startService(Intent(context, RecordingService::class.java).setAction(ACTION_STOP))
        }
    }
}
