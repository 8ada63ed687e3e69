package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.scoring.LiveScore
import gr.ixbera.qikstart.domain.scoring.LiveScoreRules
import gr.ixbera.qikstart.domain.scoring.RideScoring

internal class LiveScoreLookup(
    private val viewModel: RecordViewModel,
    private val tripId: Long?,
) {
    suspend operator fun invoke(): LiveScore {
        // Throws NullPointerException when tripId is null.
        val input = viewModel.container.trips.liveScoringInputs(tripId!!)
        return if (input.isPillion) {
            // The pillion config may be absent, so it falls back to default ScoringConfig(). The
            // rider path uses scoringConfigNow() as is.
            val cfg = viewModel.container.settings.pillionScoringConfigNow()
                ?: RideScoring.ScoringConfig()
            // spottedPoints is the bucket count, not the speed count.
            LiveScoreRules.of(
                score = RideScoring.score(input.buckets, input.speeds, input.distanceMetres, cfg),
                distanceMetres = input.distanceMetres,
                spottedPoints = input.buckets.size,
            )
        } else {
            LiveScoreRules.of(
                score = RideScoring.score(
                    buckets = input.buckets,
                    speeds = input.speeds,
                    distanceMetres = input.distanceMetres,
                    cfg = viewModel.container.settings.scoringConfigNow(),
                ),
                distanceMetres = input.distanceMetres,
                spottedPoints = input.buckets.size,
            )
        }
    }
}
