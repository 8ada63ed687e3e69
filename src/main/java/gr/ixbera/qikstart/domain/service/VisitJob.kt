package gr.ixbera.qikstart.domain.service

/**
 * One job at a visit: the record it belongs to, its name, and whether it's a one-off.
 */
data class VisitJob(val recordId: Long, val name: String, val isOneOff: Boolean)
