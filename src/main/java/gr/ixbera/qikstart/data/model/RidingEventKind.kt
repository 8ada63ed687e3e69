/*
 * Lists the five serializable kinds that a riding event can be tagged with.
 */
package gr.ixbera.qikstart.data.model

import kotlinx.serialization.Serializable

/**
 * Type of riding event.
 */
@Serializable
enum class RidingEventKind {
    HARSH_BRAKE,
    HARSH_ACCELERATION,
    HARD_LEAN,
    SHARP_CORNER,
    SPEED_SPIKE,
}
