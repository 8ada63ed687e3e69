package gr.ixbera.qikstart.domain.compare

import kotlinx.serialization.Serializable

/** A saved destination. */
@Serializable
data class DestinationPreset(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val lastUsedAt: Long = 0L,
    // "" = unknown.
    val address: String = "",
)
