/*
 * Describes one vehicle as a serializable value; only name must be given, and the rest default to
 * zero, null or MOTORCYCLE.
 */
package gr.ixbera.qikstart.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Vehicle(
    val id: Long = 0,
    val name: String,
    val kind: VehicleKind = VehicleKind.MOTORCYCLE,
    val make: String? = null,
    val model: String? = null,
    val year: Int? = null,
    val tankLitres: Double? = null,
    val odometerStartKm: Double? = null,
)
