package gr.ixbera.qikstart.domain.compare

/** One place the geocoder matched for a typed address. */
data class GeocodedPlace(val address: String, val lat: Double, val lon: Double)
