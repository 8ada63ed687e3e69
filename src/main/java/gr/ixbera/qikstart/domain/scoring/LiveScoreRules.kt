package gr.ixbera.qikstart.domain.scoring

/**
 * What the live card shows and whether the score is provisional.
 *
 * The score is a rate per 10 km, so below [SETTLED_METRES] it is an
 * extrapolation and the note says how many times each event counts.
 */
object LiveScoreRules {

    /** The distance past which the score is no longer marked provisional. */
    const val SETTLED_METRES: Double = 3000.0

    /** Below this much movement, a missing score is explained as too little movement. */
    const val MIN_MOTION_SECONDS: Int = 20

    fun of(score: RideScoring.RideScore?, distanceMetres: Double, motionSeconds: Int): LiveScore =
        when {
            // The motion check applies only when there is no score. A score is shown however short
            // the movement.
            score == null && motionSeconds < MIN_MOTION_SECONDS -> LiveScore(
                null,
                provisional = true,
                note = "Score needs about ${MIN_MOTION_SECONDS}s of movement.",
            )
            score == null -> LiveScore(
                null,
                provisional = true,
                note = "Nothing to score yet.",
            )
            // At 2.5 km the factor is 10 / 2.5 = 4, so each event counts 4 times. From exactly 3
            // km on, the score is no longer provisional.
            distanceMetres < SETTLED_METRES -> LiveScore(
                score.score,
                provisional = true,
                note = "Provisional \u2014 a rate per 10 km, so at %.1f km each event counts %.0f times."
                    .format(distanceMetres / 1000.0, extrapolationFactor(distanceMetres)),
            )
            else -> LiveScore(
                score.score,
                provisional = false,
                note = "So far. The ride's final score is shown when you stop.",
            )
        }

    /** How many times over each event is counted at [distanceMetres]; 0 before there is any distance. */
    fun extrapolationFactor(distanceMetres: Double): Double =
        if (distanceMetres <= 0.0) 0.0 else 10.0 / (distanceMetres / 1000.0)
}
