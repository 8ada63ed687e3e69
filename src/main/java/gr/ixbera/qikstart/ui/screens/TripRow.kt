package gr.ixbera.qikstart.ui.screens

/**
 * Summary row for one trip. Units are in the names: metres, seconds and km/h. Equality and hashing
 * cover every field.
 */
public class TripRow(
	public val id: Long,
	public val startedAtEpochMs: Long,
	public val distanceMetres: Double,
	public val totalSeconds: Long,
	public val stopCount: Int,
	public val avgSpeedKmh: Double,
	public val maxSpeedKmh: Double,
) {
	public operator fun component1(): Long {
	   return this.id
	}

	public operator fun component2(): Long {
	   return this.startedAtEpochMs
	}

	public operator fun component3(): Double {
	   return this.distanceMetres
	}

	public operator fun component4(): Long {
	   return this.totalSeconds
	}

	public operator fun component5(): Int {
	   return this.stopCount
	}

	public operator fun component6(): Double {
	   return this.avgSpeedKmh
	}

	public operator fun component7(): Double {
	   return this.maxSpeedKmh
	}

	public fun copy(
	   id: Long = this.id,
	   startedAtEpochMs: Long = this.startedAtEpochMs,
	   distanceMetres: Double = this.distanceMetres,
	   totalSeconds: Long = this.totalSeconds,
	   stopCount: Int = this.stopCount,
	   avgSpeedKmh: Double = this.avgSpeedKmh,
	   maxSpeedKmh: Double = this.maxSpeedKmh,
	): TripRow {
	   return TripRow(
	      id,
	      startedAtEpochMs,
	      distanceMetres,
	      totalSeconds,
	      stopCount,
	      avgSpeedKmh,
	      maxSpeedKmh,
	     )
	}

	public override fun toString(): String {
	   return "TripRow(id=" + this.id + ", startedAtEpochMs=" + this.startedAtEpochMs + ", distanceMetres=" + this.distanceMetres + ", totalSeconds=" + this.totalSeconds + ", stopCount=" + this.stopCount + ", avgSpeedKmh=" + this.avgSpeedKmh + ", maxSpeedKmh=" + this.maxSpeedKmh + ')'
	}

	public override fun hashCode(): Int {
	   var result: Int = this.id.hashCode()
	   // Fields are folded with multiplier 31 in declaration order, two per line. This order must
	   // stay consistent with equals.
	   result = (result * 31 + this.startedAtEpochMs.hashCode()) * 31 + this.distanceMetres.hashCode()
	   result = (result * 31 + this.totalSeconds.hashCode()) * 31 + this.stopCount.hashCode()
	   result = (result * 31 + this.avgSpeedKmh.hashCode()) * 31 + this.maxSpeedKmh.hashCode()
	   return result
	}

	public override operator fun equals(other: Any?): Boolean {
	   if (this === other) {
	      return true
	   }
	   if (other !is TripRow) {
	      return false
	   }
	   if (this.id != other.id) {
	      return false
	   }
	   if (this.startedAtEpochMs != other.startedAtEpochMs) {
	      return false
	   }
	   // Doubles compare with compareTo, so NaN equals NaN and 0.0 differs from -0.0. This matches
	   // Double.hashCode, keeping equals and hashCode consistent.
	   if (this.distanceMetres.compareTo(other.distanceMetres) != 0) {
	      return false
	   }
	   if (this.totalSeconds != other.totalSeconds) {
	      return false
	   }
	   if (this.stopCount != other.stopCount) {
	      return false
	   }
	   // The same compareTo rule applies to both speed fields.
	   if (this.avgSpeedKmh.compareTo(other.avgSpeedKmh) != 0) {
	      return false
	   }
	   return this.maxSpeedKmh.compareTo(other.maxSpeedKmh) == 0
	}
}
