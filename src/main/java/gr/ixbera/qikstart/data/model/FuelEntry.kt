package gr.ixbera.qikstart.data.model

import kotlinx.serialization.Serializable

/**
 * One fuel fill-up as a domain model.
 */
@Serializable
data class FuelEntry(
    val id: Long = 0,
    val vehicleId: Long,
    val filledAtEpochMs: Long,
    val odometerKm: Double,
    val litres: Double,
    val pricePerLitre: Double,
    val totalCost: Double,
    val isFullTank: Boolean = true,
    val station: String? = null,
    val note: String? = null,
)
