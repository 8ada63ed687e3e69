package gr.ixbera.qikstart.domain.recording

/**
 * Produces the speed for each GPS sample: prefer the reported value when it
 * is present and non-negative, and fall back to a derived distance/time
 * between consecutive samples, or 0 if neither is available.
 *
 * Stateful: holds the previous sample to compute the derived speed.
 */
class SpeedResolver {
    private var previous: RideSample? = null

    fun resolve(atMs: Long, lat: Double, lon: Double, reportedMps: Float?): RideSample {
        val prev = previous
        // A zero or negative interval, from a duplicate or earlier timestamp, yields no derived
        // speed.
        val dtSeconds = prev?.let { (atMs - it.atMs) / 1000.0 }

        // Derived speed from the last two samples (fallback source).
        val derived = if (prev != null && dtSeconds != null && dtSeconds > 0.0) {
            (Geo.distanceMetres(prev.lat, prev.lon, lat, lon) / dtSeconds)
                .toFloat()
        } else {
            null
        }

        // Prefer the sensor value; otherwise use the derived one; otherwise 0.
        val speed = when {
            // A negative reported value is treated as absent, while 0 is accepted.
            reportedMps != null && reportedMps >= 0f -> reportedMps
            derived != null -> derived
            else -> 0f
        }

        // previous is updated on every call, including when the reported speed is used, so derived
        // speed always spans the last two calls.
        return RideSample(atMs, lat, lon, speed).also { previous = it }
    }

    fun reset() {
        previous = null
    }
}
