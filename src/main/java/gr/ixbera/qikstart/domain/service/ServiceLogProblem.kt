package gr.ixbera.qikstart.domain.service

/**
 * Why a visit cannot be saved yet, each with the message the form shows.
 */
enum class ServiceLogProblem(val message: String) {
    /**
     * ServiceLog.problems adds these in declaration order, so the form lists missing jobs before a
     * missing odometer.
     */
    NO_JOBS(
        "Tick at least one job, or add a one-off job. A visit with nothing done is " +
            "not a service and would put an empty entry on the bike's history.",
    ),
    NO_ODOMETER(
        "The odometer is missing. Type the figure that was on the clock — the whole " +
            "visit shares the one reading.",
    ),
    FUTURE_DATE(
        "That date is in the future. A service is logged once it has been done.",
    ),
}
