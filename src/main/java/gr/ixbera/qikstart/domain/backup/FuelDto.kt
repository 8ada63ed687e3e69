/*
 * Serializable record of one fuel fill; when decoded data omits them, the entry counts as a full
 * tank with no station or note.
 */
package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

@Serializable
data class FuelDto(
    val filledAtEpochMs: Long,
    val odometerKm: Double,
    val litres: Double,
    val pricePerLitre: Double,
    val totalCost: Double,
    val isFullTank: Boolean = true,
    val station: String? = null,
    val note: String? = null,
)
