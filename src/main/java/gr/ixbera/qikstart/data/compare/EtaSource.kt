/*
 * Asks for a car ETA between two coordinate pairs, returning an EtaOutcome.
 */
package gr.ixbera.qikstart.data.compare

interface EtaSource {
    suspend fun eta(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): EtaOutcome
}
