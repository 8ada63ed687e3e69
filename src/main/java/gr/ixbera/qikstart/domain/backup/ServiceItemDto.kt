/*
 * Serializable service item with optional km and day intervals; sortOrder defaults to zero.
 */
package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

@Serializable
data class ServiceItemDto(
    val name: String,
    val intervalKm: Int? = null,
    val intervalDays: Int? = null,
    val sortOrder: Int = 0
)
