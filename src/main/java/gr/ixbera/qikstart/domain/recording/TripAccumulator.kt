package gr.ixbera.qikstart.domain.recording

import kotlin.math.max

/**
 * Running trip stats for the live-ride screen and the stop summary.
 *
 * Movement is classified by measured speed, not by the delta between consecutive
 * positions: stationary GPS noise produces small positional deltas that would
 * otherwise accrue as phantom distance and inflate the average speed. Samples at
 * or below [AutoEndConfig.stationarySpeedMps] count as stopped and add nothing.
 *
 * A time gap longer than [TRUSTED_INTERVAL_MS] is treated as a break in the
 * position stream rather than as the rider sitting still: the part of the gap
 * the covered distance accounts for at the measured speed is credited as
 * movement and the rest lands on the stopped clock.
 */
class TripAccumulator(private val config: AutoEndConfig) {
    var distanceMetres = 0.0
        private set
    var movingMs = 0L
        private set
    var stoppedMs = 0L
        private set
    var maxSpeedMps = 0f
        private set

    /** Distinct stops of [STOP_MIN_MS] or longer (shorter ones are traffic lights). */
    var stopCount = 0
        private set

    /** Time of the most recent sample classified as moving. */
    var lastMovingAtMs = 0L
        private set

    private var previous: RideSample? = null
    private var stopCounted = false
    private var stoppedSinceMs: Long? = null

    /**
     * Folds [sample] in. Returns the stop this sample closes (the rider moved off)
     * once that stop reached [STOP_MIN_MS]; null for ordinary samples and for
     * short traffic lights. [breakContinuity] closes a stop when the position
     * stream breaks.
     */
    fun add(sample: RideSample): ClosedStop? {
        maxSpeedMps = max(maxSpeedMps, sample.speedMps)
        val prev = previous
        // Previous is replaced before the gap check, so a duplicate or out-of-order fix still
        // becomes the point the next gap is measured from.
        previous = sample
        if (prev == null) {
            lastMovingAtMs = sample.atMs
            return null
        }
        val dtMs = sample.atMs - prev.atMs
        if (dtMs <= 0L) return null // out-of-order or duplicate fix

        // Gaps are checked before speed, so a long gap is never classified by the new sample's
        // speed alone.
        if (dtMs > TRUSTED_INTERVAL_MS) return addAcrossHole(prev, sample, dtMs)

        if (sample.speedMps > config.stationarySpeedMps) {
            distanceMetres += Geo.distanceMetres(prev.lat, prev.lon, sample.lat, sample.lon)
            movingMs += dtMs
            lastMovingAtMs = sample.atMs
            // The stop is closed before stoppedSinceMs is cleared. In the other order this would
            // always return null.
            val closed = closeStop(sample.atMs, sample.lat, sample.lon)
            stoppedSinceMs = null
            stopCounted = false
            return closed
        }
        stoppedMs += dtMs
        // The stop starts at the first stationary sample, not at prev, although the interval
        // leading to it is already on the stopped clock. With 1 s samples stationary from 10_000,
        // the stop is counted at 15_000.
        val start = stoppedSinceMs ?: sample.atMs.also { stoppedSinceMs = it }
        if (!stopCounted && sample.atMs - start >= STOP_MIN_MS) {
            stopCount++
            stopCounted = true
        }
        return null
    }

    /**
     * The position stream broke for longer than the trusted interval. Split the
     * gap: the time the covered distance takes at the higher of the two endpoint
     * speeds is credited as movement, the rest as stopped time.
     */
    private fun addAcrossHole(prev: RideSample, sample: RideSample, dtMs: Long): ClosedStop? {
        val segmentMetres = Geo.distanceMetres(prev.lat, prev.lon, sample.lat, sample.lon)
        val speed = max(prev.speedMps, sample.speedMps).toDouble()
        val creditedMs = if (speed > config.stationarySpeedMps) {
            (segmentMetres / speed * 1000.0).coerceIn(0.0, dtMs.toDouble()).toLong()
        } else {
            0L
        }
        distanceMetres += segmentMetres
        movingMs += creditedMs
        stoppedMs += dtMs - creditedMs
        if (creditedMs > 0L) lastMovingAtMs = sample.atMs
        // Treat the hole like a movement break: the open stop is closed at the
        // hole's start, and the next stop restarts from the post-hole sample's
        // own speed.
        val closed = closeStop(prev.atMs, prev.lat, prev.lon)
        stoppedSinceMs = if (sample.speedMps <= config.stationarySpeedMps) sample.atMs else null
        stopCounted = false
        return closed
    }

    /**
     * Breaks the position stream so the next fix does not connect to the last
     * one. Returns the still-open stop, closed at the last fix, if it reached
     * [STOP_MIN_MS].
     */
    fun breakContinuity(): ClosedStop? {
        val prev = previous
        previous = null
        val closed = prev?.let { closeStop(it.atMs, it.lat, it.lon) }
        stoppedSinceMs = null
        stopCounted = false
        return closed
    }

    /** The open stop ending at [atMs], or null if there is none or it is shorter than [STOP_MIN_MS]. */
    private fun closeStop(atMs: Long, lat: Double, lon: Double): ClosedStop? {
        val start = stoppedSinceMs ?: return null
        if (atMs - start < STOP_MIN_MS) return null
        // Whole seconds, truncated, so 7_999 ms gives 7.
        return ClosedStop(startedAtMs = start, durationSeconds = (atMs - start) / 1000, lat = lat, lon = lon)
    }

    fun avgSpeedKmh(): Double {
        val totalSec = (movingMs + stoppedMs) / 1000.0
        // Stopped time is part of the divisor, so stops lower the average. For example, 1000 m
        // over 200 s gives 18 km/h.
        return if (totalSec <= 0.0) 0.0 else (distanceMetres / totalSec) * 3.6
    }

    companion object {
        /** Stops shorter than this (traffic lights) are not counted as stops. */
        const val STOP_MIN_MS = 5_000L

        /** The largest sample gap treated as continuous; longer gaps are split by [addAcrossHole]. */
        const val TRUSTED_INTERVAL_MS = 3_000L
    }
}
