/*
 * Counts of stored rides, samples and fuel entries; emptiness ignores samples.
 */
package gr.ixbera.qikstart.data.repository

data class DataSummary(val rides: Int, val samples: Int, val fuelEntries: Int) {
    val isEmpty: Boolean get() = rides == 0 && fuelEntries == 0
}
