package gr.ixbera.qikstart.domain.export

/**
 * One fuel fill-up as read by [CsvExport.fuel].
 */
data class FuelRow(
    val filledAtEpochMs: Long,
    val odometerKm: Double,
    val litres: Double,
    val pricePerLitre: Double,
    val totalCost: Double,
    val isFullTank: Boolean,
    val station: String? = null,
    val note: String? = null,
)
