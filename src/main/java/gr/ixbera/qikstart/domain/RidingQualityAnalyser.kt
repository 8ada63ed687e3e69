package gr.ixbera.qikstart.domain

/** Turns a trip's sensor stream into events + a score. */
interface RidingQualityAnalyser {
    /**
     * One trip's motion samples and location fixes are passed in together.
     */
    fun analyse(samples: List<MotionSample>, fixes: List<LocationFix>): QualityResult
}
