package gr.ixbera.qikstart.ui.screens

import java.time.LocalDate

/** The trips of one day, with that day's totals. */
data class DayGroup(val date: LocalDate, val rows: List<TripRow>) {
    /**
     * Recomputed from rows on every read; a day without trips totals zero.
     */
    val distanceMetres get() = rows.sumOf { it.distanceMetres }
    val totalSeconds get() = rows.sumOf { it.totalSeconds }
}
