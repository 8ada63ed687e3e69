package gr.ixbera.qikstart.ui.screens.settings

import gr.ixbera.qikstart.data.local.VehicleEntity
import gr.ixbera.qikstart.domain.service.OdometerSuggestion

/**
 * Bike/fuel state for the settings screen: the active vehicle, garage size
 * and last fuel price.
 */
data class BikeFuelUi(
    val vehicle: VehicleEntity? = null,
    val garageSize: Int = 0,
    val lastFuelPrice: Double? = null,
    /** Service-due state for the vehicle. */
    val serviceDue: ServiceDueUi = ServiceDueUi(),
    /** "Update odometer?" hint, or null when there is none. */
    val odometerSuggestion: OdometerSuggestion? = null
)
