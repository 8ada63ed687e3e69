package gr.ixbera.qikstart.domain.share

import kotlin.math.cos
import kotlin.math.hypot

/**
 * Which riders the viewer puts on their map.
 *
 * Riders whose last fix is older than the cutoff are dropped. The rest are sorted by name
 * (case-insensitive), then by rider id, before the cap, so the same riders keep their slots.
 */
object GroupRiders {

    /**
     * The riders to draw: with an id, on a valid position, fresh enough, one entry per rider,
     * without [selfId], sorted and capped at [cap].
     */
    fun visible(
        all: List<GroupRider>,
        nowMs: Long,
        selfId: String? = null,
        maxAgeMs: Long = STALE_AFTER_MS,
        cap: Int = MAX_ON_MAP,
    ): List<GroupRider> {
        // A fix exactly at the cutoff stays on the map. With nowMs 1_000_000 and the default age,
        // the cutoff is 880_000.
        val cutoffMs = nowMs - maxAgeMs
        val seen = HashSet<String>()

        // Dedup runs after the id, position and freshness filters, so a stale or invalid entry
        // never shadows a later valid one for the same id. The cap applies after sorting, so which
        // riders fit does not depend on input order.
        return all.asSequence()
            .filter { it.riderId.isNotBlank() }
            .filter { isPosition(it.latitude, it.longitude) }
            .filter { it.atMs >= cutoffMs }
            // A rider has one place: the first entry for an id wins.
            .filter { seen.add(it.riderId) }
            .filter { selfId == null || it.riderId != selfId }
            .sortedWith(
                compareBy<GroupRider, String>(String.CASE_INSENSITIVE_ORDER) { it.name.orEmpty() }
                    .thenBy { it.riderId }
            )
            .take(cap)
            .toList()
    }

    /** How old a fix may be before its rider leaves the map. */
    const val STALE_AFTER_MS = 120_000L

    /** The most riders drawn on the map at once. */
    const val MAX_ON_MAP = 12

    /**
     * Whether these coordinates name a place at all: not NaN, and within latitude and longitude
     * range.
     */
    fun isPosition(latitude: Double, longitude: Double): Boolean {
        if (latitude.isNaN() || longitude.isNaN()) return false
        // The bounds are inclusive, so the poles and ±180 count. Infinite values fall outside both
        // ranges.
        if (latitude !in -90.0..90.0) return false
        if (longitude !in -180.0..180.0) return false
        return true
    }

    /**
     * Approximate ground distance between two fixes, in metres (equirectangular around the mean
     * latitude).
     *
     * Returns [Double.MAX_VALUE] when either fix is not a position.
     */
    fun metresBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Double.MAX_VALUE makes any "within n metres" comparison fail for a bad fix.
        if (!isPosition(lat1, lon1) || !isPosition(lat2, lon2)) return Double.MAX_VALUE
        // At latitude 60°, cos is 0.5, so 0.001° of longitude is about 55.7 m, while 0.001° of
        // latitude is about 111 m.
        return hypot(
            (lat1 - lat2) * DEGREE_METRES,
            (lon1 - lon2) * DEGREE_METRES * cos(Math.toRadians((lat1 + lat2) / 2.0))
        )
    }

    /** One degree of latitude, in metres. Longitude shrinks as `cos(lat)`. */
    private const val DEGREE_METRES = 111_320.0

    /**
     * Converts a timestamp that looks like epoch seconds to milliseconds; anything else is returned
     * as it is.
     */
    fun atMillis(at: Long): Long = if (at in 1..99_999_999_999L) at * 1_000L else at
}
