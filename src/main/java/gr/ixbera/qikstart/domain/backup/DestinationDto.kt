/*
 * Serializable record of a named place with coordinates; when decoded input omits id, last-use
 * time or address, their defaults are used.
 */
package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

@Serializable
data class DestinationDto(
    val id: String = "",
    val name: String,
    val lat: Double,
    val lon: Double,
    val lastUsedAt: Long = 0,
    val address: String = "",
)
