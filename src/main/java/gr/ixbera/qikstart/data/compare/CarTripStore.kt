package gr.ixbera.qikstart.data.compare

/**
 * Just the car ETA's slice of a ride's durable state.
 */
interface CarTripStore {
    /**
     * Null when no such trip exists; a found trip may still carry null fields.
     */
    suspend fun read(tripId: Long): CarTrip?
    suspend fun writeBaseline(tripId: Long, googleSec: Int, queriedAtMs: Long)
    suspend fun writeArrival(tripId: Long, arrivedAtMs: Long, elapsedSeconds: Long)
    suspend fun latestPosition(tripId: Long): RidePosition?
}
