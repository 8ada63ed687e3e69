/*
 * Result of one car ETA lookup: an estimate, an empty reply, an HTTP status code, an unparseable
 * response, or a timeout.
 */
package gr.ixbera.qikstart.data.compare

import gr.ixbera.qikstart.domain.compare.CarEtaEstimate

sealed interface EtaOutcome {
    data class Answer(val estimate: CarEtaEstimate) : EtaOutcome
    data object Empty : EtaOutcome
    data class Http(val code: Int) : EtaOutcome
    data object Parse : EtaOutcome
    data object Timeout : EtaOutcome
}
