package gr.ixbera.qikstart.domain.service

/**
 * One machine's whole service book as the service history screen shows it: the visits, and
 * service/repair jobs that belong to no visit.
 */
data class ServiceHistory(
    val visits: List<VisitEntry>,
    val looseJobs: List<ServiceRecord>,
) {
    /** True when there is nothing the history screen could show. */
    val isEmpty: Boolean get() = visits.isEmpty() && looseJobs.isEmpty()
}
