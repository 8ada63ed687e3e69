package gr.ixbera.qikstart.data.compare

import gr.ixbera.qikstart.domain.compare.GeocodedPlace

/**
 * One address may match several places or none, so handle an empty list; null means the lookup
 * failed.
 */
interface GeocodeSource {
    suspend fun geocode(address: String): List<GeocodedPlace>?
}
