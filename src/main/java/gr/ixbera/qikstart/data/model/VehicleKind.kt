/*
 * Lists the kinds a Vehicle can be, serializable alongside it.
 */
package gr.ixbera.qikstart.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class VehicleKind { MOTORCYCLE, SCOOTER, MOPED, CAR, OTHER }
