package gr.ixbera.qikstart.ui.screens

/** Input from the "add a service visit" form. */
data class VisitInput(
    val atEpochMs: Long,
    val odometerKm: Double,
    val garage: String = "",
    val cost: Double? = null,
    val note: String? = null,
    /** IDs of items attached to this visit. */
    val itemIds: List<Long> = emptyList(),
    /** Names of one-off items for this visit. */
    val oneOffNames: List<String> = emptyList(),
)
