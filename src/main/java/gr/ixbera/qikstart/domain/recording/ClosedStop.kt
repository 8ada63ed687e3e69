/*
 * Finished stop: when it began, how many seconds it lasted, and where.
 */
package gr.ixbera.qikstart.domain.recording

data class ClosedStop(
    val startedAtMs: Long,
    val durationSeconds: Long,
    val lat: Double,
    val lon: Double,
)
