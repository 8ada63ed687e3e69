package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.scoring.RideScoring

// Orders factor scores by weight, heaviest first.
class RidingScoreWeightComparator : Comparator<RideScoring.FactorScore> {
    override fun compare(a: RideScoring.FactorScore, b: RideScoring.FactorScore): Int {
        // Passing b before a gives descending order; equal weights compare as 0.
        return compareValues(b.weight, a.weight)
    }
}
