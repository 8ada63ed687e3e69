/*
 * Implements CarTripStore by delegating every call to TripRepository: reads turn the stored trip
 * or its latest point into a CarTrip or RidePosition, and writes pass their arguments straight
 * through.
 */
package gr.ixbera.qikstart.data.compare

import gr.ixbera.qikstart.data.repository.TripRepository

class RoomCarTripStore(private val trips: TripRepository) : CarTripStore {
    /**
     * Returns null when byId finds no trip; otherwise it copies only the five car-leg fields.
     */
    override suspend fun read(tripId: Long): CarTrip? =
        trips.byId(tripId)?.let {
            CarTrip(
                googleSec = it.googleSec,
                googleQueriedAt = it.googleQueriedAt,
                arrivedAt = it.arrivedAt,
                arrivedElapsedSeconds = it.arrivedElapsedSeconds,
                destName = it.destName,
            )
        }

    override suspend fun writeBaseline(tripId: Long, googleSec: Int, queriedAtMs: Long) {
        trips.setCarBaseline(tripId, googleSec, queriedAtMs)
    }

    override suspend fun writeArrival(tripId: Long, arrivedAtMs: Long, elapsedSeconds: Long) {
        trips.setArrival(tripId, arrivedAtMs, elapsedSeconds)
    }

    /**
     * Returns null when the trip has no stored point.
     */
    override suspend fun latestPosition(tripId: Long): RidePosition? =
        trips.latestPoint(tripId)?.let { p -> RidePosition(p.latitude, p.longitude) }
}
