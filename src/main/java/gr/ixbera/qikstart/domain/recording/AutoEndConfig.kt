package gr.ixbera.qikstart.domain.recording

data class AutoEndConfig(
    /** Seconds of contiguous stationary time before auto-end may trigger. */
    val stationarySeconds: Int = 900,
    /** Current position must be this far from ride start in metres. */
    val distanceFromStartMetres: Int = 500,
    val undoSeconds: Int = 60,
    /** Samples with speed at or below this threshold count as "stationary". */
    val stationarySpeedMps: Float = 0.8f,
) {
    /**
     * Zero distance makes the distance-from-start check always pass, while stationarySeconds must
     * be above zero.
     */
    init {
        require(stationarySeconds > 0) { "stationarySeconds must be positive" }
        require(distanceFromStartMetres >= 0) { "distanceFromStartMetres must not be negative" }
        require(undoSeconds >= 0) { "undoSeconds must not be negative" }
    }
}
