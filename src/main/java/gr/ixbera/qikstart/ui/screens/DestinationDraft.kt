package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.compare.GeocodedPlace

/**
 * The destination being added - the address as typed and what the geocoder did with it.
 *
 * [results] is the whole set of places that matched, not just the best one, so the choice between
 * several matches stays with the user.
 */
data class DestinationDraft(
    val typedAddress: String,
    val results: List<GeocodedPlace> = emptyList(),
    val chosen: GeocodedPlace? = null,
    val searching: Boolean = false,
    val problem: String? = null,
    val saving: Boolean = false,
)
