/*
 * Scans each motion sample's second accelerometer axis for harsh braking or acceleration, then
 * scores the trip by event density measured against the count of location fixes and maps that
 * score to a label.
 */
package gr.ixbera.qikstart.domain

/** Rule-based analyser using accelerometer thresholds. */
object RidingQuality : RidingQualityAnalyser {

    private const val HARD_LEAN_DEG = 30.0
    private const val HARSH_ACCEL_MS2 = 3.0         // forward accel
    private const val HARSH_BRAKE_MS2 = -3.5         // forward decel

    override fun analyse(samples: List<MotionSample>, fixes: List<LocationFix>): QualityResult {
        val events = mutableListOf<DetectedEvent>()

        for (s in samples) {
            // Samples whose accelerometer array has fewer than two values are skipped without
            // producing an event.
            val ax = s.accelerometer.getOrNull(1)?.toDouble() ?: continue // y taken as forward
            when {
                ax <= HARSH_BRAKE_MS2 -> events += DetectedEvent("HARSH_BRAKE", s.atEpochMs, ax, "m/s^2")
                ax >= HARSH_ACCEL_MS2 -> events += DetectedEvent("HARSH_ACCELERATION", s.atEpochMs, ax, "m/s^2")
            }
        }

        val hours = fixes.size / 3600.0                 // ~1 Hz fixes → samples ≈ seconds
        // With no fixes the rate is zero, so the score is 100. Example: 1 event over 7200 fixes
        // gives hours 2.0 and a rate of 50, so the score is 50.
        val eventsPerHour = if (fixes.isEmpty()) 0.0 else events.size * 100.0 / maxOf(1.0, hours)
        // Simple monotone score: fewer events → higher.
        val score = (100.0 - eventsPerHour).coerceIn(0.0, 100.0).toInt()
        // The bands are checked from the top down, so a score of 75 is labelled NORMAL.
        val label = when {
            score >= 90 -> "SMOOTH"
            score >= 75 -> "NORMAL"
            score >= 55 -> "SPIRITED"
            else -> "HARSH"
        }
        return QualityResult(score, label, events)
    }
}
