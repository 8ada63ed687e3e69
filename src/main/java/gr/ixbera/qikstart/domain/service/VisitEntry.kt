package gr.ixbera.qikstart.domain.service

/**
 * One visit, paired with the jobs it covers. [jobCount] is how many jobs that is.
 */
data class VisitEntry(val visit: ServiceVisit, val jobs: List<VisitJob>) {
    /**
     * Derived from jobs on every read, so it can never disagree with the list.
     */
    val jobCount: Int get() = jobs.size
}
