/*
 * Enumerates the five states a service can carry, declared in order from NEEDS_INTERVAL to
 * OVERDUE.
 */
package gr.ixbera.qikstart.domain.service

enum class ServiceState {
    NEEDS_INTERVAL,
    NO_BASELINE,
    UPCOMING,
    DUE,
    OVERDUE,
}
