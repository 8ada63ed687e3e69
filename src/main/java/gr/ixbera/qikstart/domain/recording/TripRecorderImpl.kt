package gr.ixbera.qikstart.domain.recording

/** Interval between recorded ride points. */
private const val POINT_INTERVAL_MS = 1_000L
