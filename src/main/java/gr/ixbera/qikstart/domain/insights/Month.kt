package gr.ixbera.qikstart.domain.insights

/** One calendar month of rides. */
data class Month(
    val startEpochMs: Long,
    val label: String,
    val totals: Totals,
)
