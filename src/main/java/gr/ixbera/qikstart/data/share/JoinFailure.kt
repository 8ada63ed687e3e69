package gr.ixbera.qikstart.data.share

/** Why joining a group ride by its code failed. */
enum class JoinFailure { NotFound, Full, Unreachable }
