package gr.ixbera.qikstart.domain.fuel

/**
 * One logged fuel fill. Consumption is measured only between full tanks;
 * partial top-ups are credited to the window closed by the next full tank.
 */
data class FuelFill(
    val id: Long,
    val filledAtEpochMs: Long,
    val odometerKm: Double,
    val litres: Double,
    val pricePerLitre: Double,
    val totalCost: Double,
    val isFullTank: Boolean,
)
