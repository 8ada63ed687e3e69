package gr.ixbera.qikstart.data.local

/** Stop count + total stop seconds for one trip. */
data class TripStopTotals(val tripId: Long, val count: Int, val totalSeconds: Long)
