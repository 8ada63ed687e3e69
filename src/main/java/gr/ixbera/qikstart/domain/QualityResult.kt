/*
 * Pairs an integer score and a band label with a list of detected events.
 */
package gr.ixbera.qikstart.domain

data class QualityResult(
    val score: Int,
    val band: String,
    val events: List<DetectedEvent>,
)
