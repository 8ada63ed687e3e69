package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.local.TripEntity
import gr.ixbera.qikstart.data.local.TripStopEntity

/**
 * Pairs a trip with its stops. Equality and hashing cover both, and stops compare element by
 * element, so the same stops in another order are not equal.
 */
public class TripDetail(
	public val trip: TripEntity,
	public val stops: List<TripStopEntity>,
) {
	public operator fun component1(): TripEntity {
	   return this.trip
	}

	public operator fun component2(): List<TripStopEntity> {
	   return this.stops
	}

	public fun copy(trip: TripEntity = this.trip, stops: List<TripStopEntity> = this.stops): TripDetail {
	   return TripDetail(trip, stops)
	}

	public override fun toString(): String {
	   return "TripDetail(trip=" + this.trip + ", stops=" + this.stops + ')'
	}

	public override fun hashCode(): Int {
	   return this.trip.hashCode() * 31 + this.stops.hashCode()
	}

	public override operator fun equals(other: Any?): Boolean {
	   if (this === other) {
	      return true
	   }
	   if (other !is TripDetail) {
	      return false
	   }
	   if (this.trip != other.trip) {
	      return false
	   }
	   return this.stops == other.stops
	}
}
