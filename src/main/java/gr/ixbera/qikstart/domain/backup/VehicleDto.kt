/*
 * Holds one vehicle record as a serializable value that kotlinx.serialization can encode and
 * decode.
 */
package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

/**
 * Only name has no default, so decoding fails without it, while any other missing field takes its
 * default, for example kind becomes MOTORCYCLE.
 */
@Serializable
data class VehicleDto(
    val id: Long = 0L,
    val name: String,
    val kind: String = "MOTORCYCLE",
    val make: String? = null,
    val model: String? = null,
    val year: Int? = null,
    val engineCc: Int? = null,
    val tankLitres: Double? = null,
    val odometerStartKm: Double? = null,
    val tyreFront: String? = null,
    val tyreRear: String? = null,
    val serviceIntervalKm: Int? = null,
    val isActive: Boolean = true,
)
