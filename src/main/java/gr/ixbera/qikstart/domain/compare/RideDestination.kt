package gr.ixbera.qikstart.domain.compare

/** The destination a ride was started towards, for the car comparison. */
data class RideDestination(val name: String, val lat: Double, val lon: Double)
