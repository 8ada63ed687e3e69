package gr.ixbera.qikstart.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import gr.ixbera.qikstart.data.local.QikStartDatabase
import gr.ixbera.qikstart.data.local.TripStopEntity
import gr.ixbera.qikstart.di.AppContainer
import gr.ixbera.qikstart.domain.recording.AxisStats
import gr.ixbera.qikstart.domain.recording.MotionBucket

/**
 * The app as QikStartApplication joins it, over an empty database file. The app keeps one
 * database per process, so the one a previous test opened is closed and forgotten first.
 */
internal fun freshContainer(deleteFile: Boolean = true): AppContainer {
    val context: Context = ApplicationProvider.getApplicationContext()
    val field = QikStartDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as QikStartDatabase?)?.close()
    field.set(null, null)
    if (deleteFile) context.deleteDatabase("qikstart.db")
    return AppContainer(context)
}

internal val bucketAxis = AxisStats(-1.5f, 2.5f, 0.25f)

/** A ride written the way the recorder writes one: open trip, fixes, a stop, motion, finalise. */
internal suspend fun AppContainer.ride(vehicleId: Long, startMs: Long, metres: Double, close: Boolean = true): Long {
    val id = trips.startOpenTrip(vehicleId, startMs, pillionName = " ", destName = " Home ")
    trips.addPoint(id, startMs, 37.90, 23.70, 10f)
    trips.addPoint(id, startMs + 60_000, 37.91, 23.71, 12f)
    trips.addStop(TripStopEntity(tripId = id, startedAtEpochMs = startMs + 30_000, durationSeconds = 45, latitude = 37.9, longitude = 23.7))
    trips.addMotionSample(id, MotionBucket(startMs, 50, 40, bucketAxis, bucketAxis, bucketAxis, bucketAxis, bucketAxis, bucketAxis))
    if (close) trips.finalise(id, startMs + 600_000, metres, 540, 60, 90.0, 45.0)
    return id
}
