/*
 * Holds a stop count and the total stop duration in seconds.
 */
package gr.ixbera.qikstart.data.local

data class StopSummary(val count: Int, val totalSeconds: Long)
