/*
 * Records one ride at a time as a RecordingState machine. start opens a trip row and launches
 * collectors for location fixes and motion samples. Each fix passes through onFix into the speed
 * resolver, lean estimator, TripAccumulator and AutoEndPolicy, and the results are written to the
 * repository as points, stops, arrival and batched progress. When the policy reports an end, a
 * PendingEnd undo countdown runs before finalise closes the trip, unless it is undone, confirmed
 * early or discarded. The accumulator, auto-end state, destination latches and job handles are
 * shared mutable fields that resetInternal clears once a trip is finished or discarded.
 */
package gr.ixbera.qikstart.domain.recording

import gr.ixbera.qikstart.data.local.TripStopEntity
import gr.ixbera.qikstart.data.prefs.SettingsStore
import gr.ixbera.qikstart.data.repository.TripRepository
import gr.ixbera.qikstart.domain.CarComparisonSink
import gr.ixbera.qikstart.domain.LocationSource
import gr.ixbera.qikstart.domain.MotionSource
import gr.ixbera.qikstart.domain.RecordingState
import gr.ixbera.qikstart.domain.TripFacts
import gr.ixbera.qikstart.domain.TripRecorder
import gr.ixbera.qikstart.domain.compare.Arrival
import gr.ixbera.qikstart.domain.compare.RideDestination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Interval between recorded ride points. */
private const val POINT_INTERVAL_MS = 1_000L

/**
 * Collectors and the undo countdown are launched in scope. A null carComparison skips the car
 * baseline, but arrival is still recorded.
 */
class TripRecorderImpl(
    private val trips: TripRepository,
    private val settings: SettingsStore,
    private val locationSource: LocationSource,
    private val motionSource: MotionSource,
    private val scope: CoroutineScope,
    private val carComparison: CarComparisonSink? = null,
) : TripRecorder {

    /**
     * Moves Idle → Recording ⇄ Paused → PendingEnd → Finished, and back to Idle through
     * acknowledgeFinished, or straight to Idle on discard.
     */
    private val _state = MutableStateFlow<RecordingState>(RecordingState.Idle)
    override val state: StateFlow<RecordingState> = _state.asStateFlow()

    private val _leanDegrees = MutableStateFlow(0f)
    override val leanDegrees: StateFlow<Float> = _leanDegrees.asStateFlow()
    private val leanEstimator = LeanEstimator()

    override fun observeConfig(): Flow<AutoEndConfig> = settings.autoEndConfig

    /**
     * Read once in start. A settings change during a trip does not reach the running accumulator
     * or auto-end policy.
     */
    private var config: AutoEndConfig = AutoEndConfig()
    private var collectJob: Job? = null
    private var pendingEndJob: Job? = null
    /**
     * Null outside a trip, so onFix ignores any fix that arrives after resetInternal.
     */
    private var accumulator: TripAccumulator? = null
    /**
     * Null until the first fix, which seeds it through AutoEndPolicy.start.
     */
    private var autoState: AutoEndState? = null
    private val resolver = SpeedResolver()
    /**
     * Zero means the next fix flushes, because an epoch timestamp minus 0 is far above
     * FLUSH_EVERY_MS.
     */
    private var lastFlushMs = 0L
    internal var tripId: Long = 0

    /** Optional live-drill destination for the "car would be" comparison. */
    private var destination: RideDestination? = null
    /**
     * These latches make the baseline freeze and the arrival write happen at most once per trip.
     */
    private var baselineAsked = false
    private var arrived = false

    /** Motion aggregator fed from the motionSource collector; the
     *  buckets it produces are stored as motion samples of the trip. */
    internal val motionFeatures = MotionFeatureAccumulator()
    private var motionJob: Job? = null

    companion object {
        /** Batch progress writes rather than writing on every fix. */
        const val FLUSH_EVERY_MS = 10_000L
    }

    override suspend fun start(vehicleId: Long, pillionName: String?, destination: RideDestination?) {
        if (_state.value is RecordingState.Recording) return
        // Config is read before the accumulator is built because the accumulator classifies
        // stopped samples with config's stationary threshold.
        config = settings.autoEndConfig.first()
        accumulator = TripAccumulator(config)
        autoState = null
        resolver.reset()
        lastFlushMs = 0L
        this.destination = destination
        baselineAsked = false
        arrived = false

        val now = System.currentTimeMillis()
        // The row is created before collection starts, so every point, stop and motion sample gets
        // a valid tripId.
        tripId = trips.startOpenTrip(vehicleId, now, pillionName, destination?.name)
        _state.value = RecordingState.Recording(tripId, now, 0.0, 0, 0, 0f, 0f, 0)
        startCollecting()
    }

    private fun startCollecting() {
        motionFeatures.reset()
        collectJob = scope.launch {
            locationSource.fixes().collect { fix ->
                onFix(fix.atEpochMs, fix.latitude, fix.longitude, fix.speedMetresPerSecond)
            }
        }
        motionJob = scope.launch {
            // runCatching drops a failed bucket write without cancelling the motion collector.
            motionSource.samples().collect { sample ->
                motionFeatures.accept(sample)?.let { bucket ->
                    runCatching { trips.addMotionSample(tripId, bucket) }
                }
            }
        }
    }

    override suspend fun pause() {
        val rec = _state.value as? RecordingState.Recording ?: return
        val now = System.currentTimeMillis()
        // Location collection is cancelled before continuity is broken, so no fix can reconnect
        // across the pause.
        collectJob?.cancel()
        collectJob = null
        // No motion data is collected while paused.
        flushMotion()
        // A paused span is not contiguous track: break continuity so the
        // dead segment is excluded from distance/timing accounting.
        accumulator?.breakContinuity()?.let { stop ->
            trips.addStop(TripStopEntity(tripId = tripId, startedAtEpochMs = stop.startedAtMs,
                durationSeconds = stop.durationSeconds, latitude = stop.lat, longitude = stop.lon))
        }
        // Resolver and lean state from before the pause is not carried into the first fix after
        // resume.
        resolver.reset()
        leanEstimator.reset()
        _leanDegrees.value = 0f
        // The auto-end window restarts at the pause instant.
        autoState = autoState?.copy(lastMovementAtMs = now, stationarySinceMs = null)
        pendingEndJob?.cancel()
        pendingEndJob = null
        // Zero makes the first fix after resume become a polyline point.
        lastPointAtMs = 0L
        // The first fix after resuming flushes progress immediately.
        lastFlushMs = 0L
        // The displayed totals are carried over from the last Recording state, which the
        // accumulator updated on its last Continue fix.
        _state.value = RecordingState.Paused(
            tripId = rec.tripId, startedAtMs = rec.startedAtMs,
            distanceMetres = rec.distanceMetres, movingSeconds = rec.movingSeconds,
            stoppedSeconds = rec.stoppedSeconds, maxSpeedMps = rec.maxSpeedMps,
            stopCount = rec.stopCount, pausedAtMs = now,
        )
    }

    /**
     * The same accumulator is kept, so totals and startedAtMs continue across the pause.
     */
    override suspend fun resume() {
        val paused = _state.value as? RecordingState.Paused ?: return
        lastPointAtMs = 0L
        lastFlushMs = 0L
        _state.value = RecordingState.Recording(
            tripId = paused.tripId, startedAtMs = paused.startedAtMs,
            distanceMetres = paused.distanceMetres, movingSeconds = paused.movingSeconds,
            stoppedSeconds = paused.stoppedSeconds, maxSpeedMps = paused.maxSpeedMps,
            currentSpeedMps = 0f, stopCount = paused.stopCount,
        )
        startCollecting()
    }

    private suspend fun flushMotion() {
        // The collector is cancelled first so no new bucket is written while the partial one is
        // flushed.
        motionJob?.cancel()
        motionJob = null
        // No trip has been created yet.
        if (tripId == 0L) return
        runCatching { motionFeatures.flush()?.let { trips.addMotionSample(tripId, it) } }
    }

    override suspend fun facts(tripId: Long): TripFacts? = trips.facts(tripId)

    override suspend fun acknowledgeFinished() {
        if (_state.value is RecordingState.Finished) _state.value = RecordingState.Idle
    }

    private var lastPointAtMs = 0L

    /**
     * Steps run in this order: resolve, lean, point, accumulator, destination, auto-end, progress
     * flush, and only then the pending end. This means the ending fix's progress is already
     * written when the countdown starts.
     */
    internal suspend fun onFix(atMs: Long, lat: Double, lon: Double, reportedSpeed: Float?) {
        val acc = accumulator ?: return
        val sample = resolver.resolve(atMs, lat, lon, reportedSpeed)
        _leanDegrees.value = leanEstimator.onFix(atMs, lat, lon, sample.speedMps)
        // Polyline sampling: at most one point per second.
        if (atMs - lastPointAtMs >= POINT_INTERVAL_MS) {
            lastPointAtMs = atMs
            trips.addPoint(tripId, atMs, lat, lon, sample.speedMps)
        }
        // The accumulator returns a stop only when the rider moves off after one lasting at least
        // STOP_MIN_MS.
        acc.add(sample)?.let { stop ->
            trips.addStop(TripStopEntity(tripId = tripId, startedAtEpochMs = stop.startedAtMs,
                durationSeconds = stop.durationSeconds, latitude = stop.lat, longitude = stop.lon))
        }

        // Live-drill comparison: freeze the car baseline from the first
        // fix, and record the arrival once the fix is at the destination.
        destination?.let { dest ->
            if (!baselineAsked) {
                baselineAsked = true
                carComparison?.freezeAtStart(tripId, lat, lon, dest)
            }
            if (!arrived && Arrival.hasArrived(lat, lon, dest.lat, dest.lon)) {
                arrived = true
                // Elapsed time is the accumulator clock in whole seconds: movingMs 125400 plus
                // stoppedMs 30000 gives 155.
                val elapsed = (acc.movingMs + acc.stoppedMs) / 1000
                trips.setArrival(tripId, atMs, elapsed)
            }
        }

        val current = autoState ?: AutoEndPolicy.start(sample)
        val update = AutoEndPolicy.update(current, sample, config)
        // On Ended the Recording state is not refreshed, because PendingEnd replaces it.
        autoState = when (update) {
            is AutoEndDecision.Continue -> {
                _state.value = recordingState(sample.speedMps, acc)
                update.state
            }
            is AutoEndDecision.Ended -> update.state
        }

        if (atMs - lastFlushMs >= FLUSH_EVERY_MS) {
            lastFlushMs = atMs
            // Seconds are truncated and max speed goes from m/s to km/h: 25 m/s is stored as 90.0.
            trips.updateProgress(
                tripId,
                acc.distanceMetres,
                acc.movingMs / 1000,
                acc.stoppedMs / 1000,
                acc.maxSpeedMps * 3.6,
                acc.avgSpeedKmh(),
            )
        }

        if (update is AutoEndDecision.Ended) beginPendingEnd(update)
    }

    /**
     * startedAtMs comes from the current Recording state. When the state is anything else, for
     * example PendingEnd during undoPendingEnd, the current time is used instead.
     */
    private fun recordingState(currentSpeedMps: Float, acc: TripAccumulator): RecordingState.Recording =
        RecordingState.Recording(
            tripId = tripId,
            startedAtMs = (_state.value as? RecordingState.Recording)?.startedAtMs
                ?: System.currentTimeMillis(),
            distanceMetres = acc.distanceMetres,
            movingSeconds = acc.movingMs / 1000,
            stoppedSeconds = acc.stoppedMs / 1000,
            maxSpeedMps = acc.maxSpeedMps,
            currentSpeedMps = currentSpeedMps,
            stopCount = acc.stopCount,
        )

    private fun beginPendingEnd(decision: AutoEndDecision.Ended) {
        // Stop feeding so the trip does not grow invisibly under the
        // undo countdown.
        collectJob?.cancel()
        pendingEndJob?.cancel()
        // The end time is back-dated by the policy, so the trip ends when riding stopped, not when
        // the countdown expires.
        val endedAt = decision.backDatedEndMs
        pendingEndJob = scope.launch {
            // With undoSeconds 10, states show 10 down to 1, one second apart, and finalise runs
            // after about 10 s. A value of 0 or less finalises at once.
            for (remaining in config.undoSeconds downTo 1) {
                _state.value = RecordingState.PendingEnd(tripId, endedAt, remaining)
                delay(1_000)
            }
            finalise(endedAt)
        }
    }

    private suspend fun finalise(endedAtMs: Long) {
        // Persist the last partial motion bucket before closing the trip.
        flushMotion()
        // With no accumulator there is nothing to persist, and the state is left unchanged.
        val acc = accumulator ?: return
        // A trip with a destination that was never reached records its
        // end as the arrival, timed by the accumulator clock.
        if (destination != null && !arrived) {
            arrived = true
            val elapsed = (acc.movingMs + acc.stoppedMs) / 1000
            trips.setArrival(tripId, endedAtMs, elapsed)
        }
        trips.finalise(
            tripId = tripId,
            endedAtMs = endedAtMs,
            distanceMetres = acc.distanceMetres,
            movingSeconds = acc.movingMs / 1000,
            stoppedSeconds = acc.stoppedMs / 1000,
            maxSpeedKmh = acc.maxSpeedMps * 3.6,
            avgSpeedKmh = acc.avgSpeedKmh(),
        )
        // Finished is published before the reset. The UI returns to Idle through
        // acknowledgeFinished.
        _state.value = RecordingState.Finished(tripId)
        resetInternal()
    }

    override suspend fun stopManually() {
        // Stopping during the undo countdown confirms the pending end.
        if (_state.value is RecordingState.PendingEnd) {
            finishPendingEndNow()
            return
        }
        val s = _state.value
        if (s is RecordingState.Recording || s is RecordingState.Paused) {
            // Both collectors stop before finalise, so no fix changes the accumulator while totals
            // are written. A manual stop ends at the current time, not a back-dated one.
            collectJob?.cancel()
            motionJob?.cancel()
            motionJob = null
            finalise(System.currentTimeMillis())
        }
    }

    override suspend fun undoPendingEnd() {
        if (_state.value !is RecordingState.PendingEnd) return
        pendingEndJob?.cancel()
        // Clear the policy's end latch so detection can recognise
        // riding again.
        autoState = autoState?.copy(ended = false, stationarySinceMs = null)
        val acc = accumulator ?: TripAccumulator(config)
        _state.value = recordingState(currentSpeedMps = 0f, acc = acc)
        // Location collection is relaunched directly rather than through startCollecting, so
        // motionFeatures is not reset.
        collectJob = scope.launch {
            locationSource.fixes().collect { fix ->
                onFix(fix.atEpochMs, fix.latitude, fix.longitude, fix.speedMetresPerSecond)
            }
        }
    }

    override suspend fun finishPendingEndNow() {
        val pending = _state.value as? RecordingState.PendingEnd ?: return
        pendingEndJob?.cancel()
        // The countdown is skipped, but the policy's back-dated end time is kept.
        finalise(pending.endedAtMs)
    }

    override suspend fun discardPendingEnd() {
        val pending = _state.value as? RecordingState.PendingEnd ?: return
        pendingEndJob?.cancel()
        // The trip is deleted and the state goes straight to Idle without Finished.
        trips.discard(pending.tripId)
        _state.value = RecordingState.Idle
        resetInternal()
    }

    override suspend fun recoverOpenTrip(): Boolean {
        // Only the first open trip is closed per call; callers repeat until it returns false.
        val open = trips.openTrips().firstOrNull() ?: return false
        // Never recover over a recording in progress.
        if (_state.value is RecordingState.Recording) return false
        // Without a recorded end, estimate it from the start plus the
        // recorded moving and stopped time.
        val endedAt = open.endedAtEpochMs
            ?: (open.startedAtEpochMs +
                (open.movingSeconds + open.stoppedSeconds) * 1000L)
        // Totals are the last progress flush, which is written at most every FLUSH_EVERY_MS, so up
        // to that much riding can be missing.
        trips.finalise(
            tripId = open.id,
            endedAtMs = endedAt,
            distanceMetres = open.distanceMetres,
            movingSeconds = open.movingSeconds,
            stoppedSeconds = open.stoppedSeconds,
            maxSpeedKmh = open.maxSpeedKmh,
            avgSpeedKmh = open.avgSpeedKmh,
        )
        return true
    }

    /**
     * Leaves _state and tripId to the caller. collectJob is only dropped here, since every path
     * that reaches this point has already cancelled it.
     */
    private fun resetInternal() {
        lastPointAtMs = 0L
        leanEstimator.reset()
        _leanDegrees.value = 0f
        collectJob = null
        motionJob?.cancel()
        motionJob = null
        pendingEndJob = null
        accumulator = null
        autoState = null
        resolver.reset()
        lastFlushMs = 0L
        destination = null
        baselineAsked = false
        arrived = false
    }
}
