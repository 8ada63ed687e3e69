/*
 * A latitude and longitude pair, the form in which latestPosition returns a ride's newest point.
 */
package gr.ixbera.qikstart.data.compare

data class RidePosition(val lat: Double, val lon: Double)
