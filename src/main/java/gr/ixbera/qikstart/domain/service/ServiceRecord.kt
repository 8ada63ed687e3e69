/*
 * A service event with a required id and epoch-ms time; its item, odometer, cost, note and session
 * are optional.
 */
package gr.ixbera.qikstart.domain.service

data class ServiceRecord(
    val id: Long,
    val itemId: Long? = null,
    val atEpochMs: Long,
    val odometerKm: Double? = null,
    val cost: Double? = null,
    val note: String? = null,
    val sessionId: Long? = null,
)
