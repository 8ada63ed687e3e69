/*
 * Provides one API over four DAOs for a trip's whole life. startOpenTrip inserts an open row and
 * returns its id. While recording, updateProgress overwrites the running totals, and points, stops
 * and motion buckets are appended by trip id. finalise closes the trip, and discard deletes it
 * along with its stops, events and points. Every update method reads the row by id, copies it and
 * writes it back, so when a trip id is unknown the call returns without writing anything. The read
 * side passes DAO flows and lists straight through, and builds TripFacts and scoring inputs by
 * joining several DAOs.
 */
package gr.ixbera.qikstart.data.repository

import gr.ixbera.qikstart.data.local.MotionSampleDao
import gr.ixbera.qikstart.data.local.MotionSampleEntity
import gr.ixbera.qikstart.data.local.TripDao
import gr.ixbera.qikstart.data.local.TripDetailDao
import gr.ixbera.qikstart.data.local.TripEntity
import gr.ixbera.qikstart.data.local.TripPointDao
import gr.ixbera.qikstart.data.local.TripPointEntity
import gr.ixbera.qikstart.data.local.TripStopEntity
import gr.ixbera.qikstart.data.local.TripStopTotals
import gr.ixbera.qikstart.domain.TripFacts
import gr.ixbera.qikstart.domain.recording.MotionBucket
import gr.ixbera.qikstart.domain.scoring.RideCalibration
import gr.ixbera.qikstart.domain.scoring.RideScoring

import kotlinx.coroutines.flow.Flow

/**
 * The repository holds no state of its own beyond the four DAOs, so every call goes to the
 * database through them.
 */
class TripRepository(
    private val trips: TripDao,
    private val details: TripDetailDao,
    private val points: TripPointDao,
    private val motion: MotionSampleDao,
) {
    fun observeCompleted(): Flow<List<TripEntity>> = trips.observeCompleted()
    fun observeStopTotals(): Flow<List<TripStopTotals>> = details.observeStopTotals()
    suspend fun completedOnce(): List<TripEntity> = trips.completedOnce()

    /** Metres ridden on completed trips started in [fromEpochMs, toEpochMs); 0.0 when none. */
    suspend fun distanceBetween(fromEpochMs: Long, toEpochMs: Long): Double =
        trips.distanceBetween(fromEpochMs, toEpochMs) ?: 0.0
    suspend fun stopsOf(tripId: Long): List<TripStopEntity> = details.stopsOnce(tripId)
    suspend fun allStops(): List<TripStopEntity> = details.allStops()
    suspend fun byId(id: Long): TripEntity? = trips.byId(id)
    suspend fun openTrips(): List<TripEntity> = trips.openTrips()

    /**
     * Returns null only when the trip row is missing. Stop count and total stop seconds come from
     * the details DAO, and every other figure comes from the trip row. The arguments are
     * positional, so they must stay in the order of the TripFacts constructor.
     */
    suspend fun facts(tripId: Long): TripFacts? {
        val trip = trips.byId(tripId) ?: return null
        val summary = details.stopSummary(tripId)
        return TripFacts(
            tripId,
            trip.distanceMetres,
            trip.movingSeconds,
            trip.stoppedSeconds,
            trip.maxSpeedKmh,
            trip.avgSpeedKmh,
            summary.count,
            summary.totalSeconds,
        )
    }

    fun observeStops(tripId: Long): Flow<List<TripStopEntity>> = details.observeStops(tripId)

    /**
     * Returns the DAO's insert result for the new open row. A blank pillion name is stored as null
     * but is not trimmed, so " Ana " stays " Ana ". The destination is trimmed first: "  Port  "
     * becomes "Port", and "   " becomes null.
     */
    suspend fun startOpenTrip(vehicleId: Long, startedAtMs: Long, pillionName: String? = null, destName: String? = null): Long =
        trips.insert(
            TripEntity(
                vehicleId = vehicleId,
                startedAtEpochMs = startedAtMs,
                pillionName = pillionName?.takeIf { it.isNotBlank() },
                isOpen = true,
                destName = destName?.trim()?.takeIf { it.isNotEmpty() },
            ),
        )

    /**
     * Like setArrival, this keeps only the first value. Once googleSec is non-null, later calls
     * leave both googleSec and googleQueriedAt unchanged.
     */
    suspend fun setCarBaseline(tripId: Long, googleSec: Int, queriedAtMs: Long) {
        val trip = trips.byId(tripId) ?: return
        if (trip.googleSec != null) return
        trips.update(trip.copy(googleSec = googleSec, googleQueriedAt = queriedAtMs))
    }

    /**
     * Only the first arrival is kept. Later calls cannot move arrivedAt or arrivedElapsedSeconds.
     */
    suspend fun setArrival(tripId: Long, arrivedAtMs: Long, elapsedSeconds: Long) {
        val trip = trips.byId(tripId) ?: return
        if (trip.arrivedAt != null) return
        trips.update(trip.copy(arrivedAt = arrivedAtMs, arrivedElapsedSeconds = elapsedSeconds))
    }

    suspend fun updateProgress(
        tripId: Long,
        distanceMetres: Double,
        movingSeconds: Long,
        stoppedSeconds: Long,
        maxSpeedKmh: Double,
        avgSpeedKmh: Double,
    ) {
        // Replaces the five totals outright rather than adding to them, so callers pass cumulative
        // figures. isOpen and the end time are left as they were, so the trip stays open.
        val current = trips.byId(tripId) ?: return
        trips.update(
            current.copy(
                distanceMetres = distanceMetres,
                movingSeconds = movingSeconds,
                stoppedSeconds = stoppedSeconds,
                maxSpeedKmh = maxSpeedKmh,
                avgSpeedKmh = avgSpeedKmh,
            ),
        )
    }

    suspend fun addStop(stop: TripStopEntity): Long = details.insertStop(stop)

    /**
     * Flattens the bucket into one row. Each of the six axes, three accelerometer and three gyro,
     * is stored as a min, max and mean column.
     */
    suspend fun addMotionSample(tripId: Long, bucket: MotionBucket): Long = motion.insert(
        MotionSampleEntity(
            tripId = tripId,
            atEpochMs = bucket.atEpochMs,
            sampleCount = bucket.sampleCount,
            gyroSampleCount = bucket.gyroSampleCount,
            accelXMin = bucket.accelX.min, accelXMax = bucket.accelX.max, accelXMean = bucket.accelX.mean,
            accelYMin = bucket.accelY.min, accelYMax = bucket.accelY.max, accelYMean = bucket.accelY.mean,
            accelZMin = bucket.accelZ.min, accelZMax = bucket.accelZ.max, accelZMean = bucket.accelZ.mean,
            gyroXMin = bucket.gyroX.min, gyroXMax = bucket.gyroX.max, gyroXMean = bucket.gyroX.mean,
            gyroYMin = bucket.gyroY.min, gyroYMax = bucket.gyroY.max, gyroYMean = bucket.gyroY.mean,
            gyroZMin = bucket.gyroZ.min, gyroZMax = bucket.gyroZ.max, gyroZMean = bucket.gyroZ.mean,
        ),
    )

    suspend fun motionFor(tripId: Long): List<MotionSampleEntity> = motion.forTrip(tripId)
    suspend fun allMotion(): List<MotionSampleEntity> = motion.all()
    suspend fun addPoint(tripId: Long, atEpochMs: Long, latitude: Double, longitude: Double, speedMps: Float): Long =
        points.insert(
            TripPointEntity(
                tripId = tripId,
                atEpochMs = atEpochMs,
                latitude = latitude,
                longitude = longitude,
                speedMps = speedMps,
            ),
        )
    fun observePoints(tripId: Long): Flow<List<TripPointEntity>> = points.observePoints(tripId)
    suspend fun motionForTrip(tripId: Long): List<MotionSampleEntity> = motion.forTrip(tripId)
    suspend fun pointsForTrip(tripId: Long): List<TripPointEntity> = points.pointsOnce(tripId)

    // Loads all motion samples and points once, grouped by trip, then builds one input per completed trip.
    suspend fun calibrationInputs(): List<RideCalibration.RideInput> {
        // Fetches all samples and all points in one query each, instead of one query per trip.
        // With 50 completed trips that is 3 DAO calls rather than 101.
        val motionByTrip = motion.all().groupBy { it.tripId }
        val pointsByTrip = points.allPoints().groupBy { it.tripId }
        return trips.completedOnce().map { trip ->
            RideCalibration.RideInput(
                tripId = trip.id,
                buckets = (motionByTrip[trip.id] ?: emptyList()).map { RideScoring.MotionBucket(it.atEpochMs, it.accelXMean.toDouble(), it.accelYMean.toDouble(), it.accelZMean.toDouble()) },
                speeds = (pointsByTrip[trip.id] ?: emptyList()).map { RideScoring.SpeedReading(it.atEpochMs, it.speedMps.toDouble()) },
                distanceMetres = trip.distanceMetres,
                pillionName = trip.pillionName,
            )
        }
    }

    /**
     * Looks the trip up by id, so it also works for an open trip still being recorded. If the row
     * is missing, it still returns an input built from whatever samples and points match the id,
     * with distance 0.0 and a null pillion name.
     */
    suspend fun liveScoringInputs(tripId: Long): RideCalibration.RideInput {
        val trip = trips.byId(tripId)
        return RideCalibration.RideInput(
            tripId = tripId,
            buckets = motion.forTrip(tripId).map { RideScoring.MotionBucket(it.atEpochMs, it.accelXMean.toDouble(), it.accelYMean.toDouble(), it.accelZMean.toDouble()) },
            speeds = points.pointsOnce(tripId).map { RideScoring.SpeedReading(it.atEpochMs, it.speedMps.toDouble()) },
            distanceMetres = trip?.distanceMetres ?: 0.0,
            pillionName = trip?.pillionName,
        )
    }
    suspend fun pointsOf(tripId: Long): List<TripPointEntity> = points.pointsOnce(tripId)
    suspend fun allPoints(): List<TripPointEntity> = points.allPoints()
    suspend fun pointCount(tripId: Long): Int = points.count(tripId)
    suspend fun latestPoint(tripId: Long): TripPointEntity? = points.latest(tripId)

    /**
     * Writes the final totals in the same way as updateProgress, and also sets the end time and
     * isOpen = false. That flag is what moves the trip out of the open list.
     */
    suspend fun finalise(
        tripId: Long,
        endedAtMs: Long,
        distanceMetres: Double,
        movingSeconds: Long,
        stoppedSeconds: Long,
        maxSpeedKmh: Double,
        avgSpeedKmh: Double,
    ) {
        val trip = trips.byId(tripId) ?: return
        trips.update(
            trip.copy(
                endedAtEpochMs = endedAtMs,
                distanceMetres = distanceMetres,
                movingSeconds = movingSeconds,
                stoppedSeconds = stoppedSeconds,
                maxSpeedKmh = maxSpeedKmh,
                avgSpeedKmh = avgSpeedKmh,
                isOpen = false,
            ),
        )
    }

    /**
     * Returns before deleting anything if the trip row is missing. Stops, events and points are
     * cleared before the trip row itself is deleted.
     */
    suspend fun discard(tripId: Long) {
        val trip = trips.byId(tripId) ?: return
        details.clearStops(tripId)
        details.clearEvents(tripId)
        points.clear(tripId)
        trips.delete(trip)
    }
}
