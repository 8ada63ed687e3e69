package gr.ixbera.qikstart.ui.components

/** One sampled route coordinate. [atEpochMs] defaults to 0. */
data class RoutePoint(val latitude: Double, val longitude: Double, val atEpochMs: Long = 0L)
