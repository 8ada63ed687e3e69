package gr.ixbera.qikstart.data.model

import kotlinx.serialization.Serializable

/**
 * How hard a ride was.
 */
@Serializable
enum class RideQualityBand {
    /**
     * Serialized by constant name, so renaming one breaks previously stored data.
     */
    SMOOTH,
    NORMAL,
    SPIRITED,
    HARSH,
}
