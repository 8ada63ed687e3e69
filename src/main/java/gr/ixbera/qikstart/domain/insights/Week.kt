package gr.ixbera.qikstart.domain.insights

/** A week: start epoch millis plus its aggregates. */
data class Week(val startEpochMs: Long, val distanceMetres: Double, val rides: Int)
