package gr.ixbera.qikstart.data.compare

/** Car-leg state read back — the ETA baseline, arrival record, and the destination name. */
data class CarTrip(
    val googleSec: Int? = null,
    val googleQueriedAt: Long? = null,
    val arrivedAt: Long? = null,
    val arrivedElapsedSeconds: Long? = null,
    val destName: String? = null,
)
