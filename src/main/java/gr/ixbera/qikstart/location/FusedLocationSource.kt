/*
 * Streams location fixes from the fused location provider as a flow, converting each platform
 * Location into a LocationFix. Each collection checks fine-location permission, registers a
 * callback on the main looper, and launches a StallWatchdog coroutine that resubscribes when no
 * batch arrives within its timeout. Every non-empty batch resets the watchdog's silence clock.
 * Cancelling collection stops the watchdog and removes the callback.
 */
package gr.ixbera.qikstart.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import gr.ixbera.qikstart.domain.LocationFix
import gr.ixbera.qikstart.domain.LocationSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

/**
 * [LocationSource] backed by Google Play Services
 * [FusedLocationProviderClient], requesting high-accuracy updates every
 * [UPDATE_INTERVAL_MS].
 */
class FusedLocationSource(private val context: Context) : LocationSource {

    override suspend fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    override fun fixes(): Flow<LocationFix> = callbackFlow {
        // Without permission the flow ends with an IllegalStateException instead of emitting, and
        // no client, callback or watchdog is created.
        if (!hasPermission()) {
            close(IllegalStateException("ACCESS_FINE_LOCATION not granted"))
            return@callbackFlow
        }

        val client = LocationServices.getFusedLocationProviderClient(context)
        val looper = Looper.getMainLooper()

        // Declared before the watchdog so onStall can call the resubscribe action, which needs the
        // callback and requestUpdates defined below.
        lateinit var reRequest: () -> Unit

        // If nothing has arrived for STALL_TIMEOUT_MS, the callback is removed
        // and the updates are requested again.
        val watchdog = StallWatchdog(
            timeoutMs = StallWatchdog.STALL_TIMEOUT_MS,
            checkEveryMs = StallWatchdog.CHECK_EVERY_MS,
            nowMs = { SystemClock.elapsedRealtime() },
            sleep = { delay(it) },
            onStall = { reRequest() },
        )

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Empty batches return early so they neither reset the silence clock nor emit.
                if (result.locations.isEmpty()) return
                watchdog.alive()
                // trySend does not suspend the looper thread; a fix the channel cannot accept is
                // dropped.
                result.locations.forEach { trySend(it.toFix()) }
            }
        }

        fun requestUpdates() {
            val request = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                UPDATE_INTERVAL_MS,
            )
                .setMinUpdateIntervalMillis(UPDATE_INTERVAL_MS)
                .build()
            client.requestLocationUpdates(request, callback, looper)
            watchdog.alive() // restart the silence clock for this subscription
        }
        // Removing the callback before requesting again keeps it registered only once.
        reRequest = {
            client.removeLocationUpdates(callback)
            requestUpdates()
        }

        requestUpdates()

        // With the default keepRunning this loops until awaitClose cancels it; with 20 000 ms
        // timeout and 1 000 ms checks, a stall is caught 20 to 21 s after the last batch.
        val watchdogJob = launch { watchdog.run() }
        awaitClose {
            watchdogJob.cancel()
            client.removeLocationUpdates(callback)
        }
    }

    /**
     * Optional readings become null when the Location lacks them, so a missing speed is null
     * rather than 0.
     */
    private fun Location.toFix(): LocationFix = LocationFix(
        // Falls back to the current wall time when the fix carries no timestamp.
        atEpochMs = if (time > 0) time else System.currentTimeMillis(),
        latitude = latitude,
        longitude = longitude,
        altitudeMetres = if (hasAltitude()) altitude else null,
        speedMetresPerSecond = if (hasSpeed()) speed else null,
        bearingDegrees = if (hasBearing()) bearing else null,
        horizontalAccuracyMetres = if (hasAccuracy()) accuracy else null,
    )

    companion object {
        // Used as both the desired and the minimum interval, so updates arrive no faster than once
        // per second.
        const val UPDATE_INTERVAL_MS = 1_000L
    }
}
