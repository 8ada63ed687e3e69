package gr.ixbera.qikstart.domain

import gr.ixbera.qikstart.domain.compare.RideDestination

/** Receives a trip's starting point and destination to freeze for comparison. */
interface CarComparisonSink {
    /**
     * The start is plain coordinates rather than a LocationFix, so its accuracy and timestamp are
     * dropped.
     */
    fun freezeAtStart(tripId: Long, fromLat: Double, fromLon: Double, destination: RideDestination)
}
