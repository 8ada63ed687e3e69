package gr.ixbera.qikstart.domain

import kotlinx.coroutines.flow.Flow

/** Source of GPS fixes. */
interface LocationSource {
    /**
     * A fix may lack altitude, speed, bearing or accuracy, so collectors must handle nulls.
     */
    fun fixes(): Flow<LocationFix>

    /** True when location permission is granted. */
    suspend fun hasPermission(): Boolean
}
