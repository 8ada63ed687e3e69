/*
 * Bundles one trip entity together with a list of stop entities.
 */
package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.local.TripEntity
import gr.ixbera.qikstart.data.local.TripStopEntity

data class TripDetail(
    val trip: TripEntity,
    val stops: List<TripStopEntity>,
)
