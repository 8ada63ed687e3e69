/*
 * Decides, one GPS sample at a time, whether a ride ends automatically. start seeds the state from
 * the first sample. Each update then takes the previous state and returns Continue or Ended,
 * carrying the next state to keep.
 */
package gr.ixbera.qikstart.domain.recording

object AutoEndPolicy {
    fun start(sample: RideSample): AutoEndState = AutoEndState(
        startLat = sample.lat,
        startLon = sample.lon,
        startedAtMs = sample.atMs,
        lastMovementAtMs = sample.atMs,
    )

    fun update(
        state: AutoEndState,
        sample: RideSample,
        config: AutoEndConfig,
    ): AutoEndDecision {
        // An ended state is final. Outside a stationary spell, samples no newer than the last
        // movement leave the state unchanged.
        if (state.ended || sample.atMs <= state.lastMovementAtMs && state.stationarySinceMs == null) {
            return AutoEndDecision.Continue(state)
        }

        val movingNow = sample.speedMps > config.stationarySpeedMps
        // A stationary spell starts at the first slow sample and keeps that start time until a
        // sample is faster than stationarySpeedMps.
        val stationarySinceMs = when {
            movingNow -> null
            state.stationarySinceMs == null -> sample.atMs
            else -> state.stationarySinceMs
        }
        val lastMovementAtMs = if (movingNow) sample.atMs else state.lastMovementAtMs
        val updated = state.copy(
            lastMovementAtMs = lastMovementAtMs,
            stationarySinceMs = stationarySinceMs,
        )
        if (stationarySinceMs == null) {
            return AutoEndDecision.Continue(updated)
        }

        val stationaryForMs = sample.atMs - stationarySinceMs
        val farEnough = updated.distanceFromStartMetres(sample.lat, sample.lon) >=
            config.distanceFromStartMetres
        // With the defaults, a ride still since 10_000 ms gets a sample at 910_000 ms, which gives
        // 900_000 ms. It ends only if it is 500 m or more from the start.
        if (stationaryForMs >= config.stationarySeconds * 1_000L && farEnough) {
            return AutoEndDecision.Ended(
                state = updated.copy(ended = true),
                endedAtMs = sample.atMs,
                backDatedEndMs = lastMovementAtMs,
            )
        }
        return AutoEndDecision.Continue(updated)
    }
}
