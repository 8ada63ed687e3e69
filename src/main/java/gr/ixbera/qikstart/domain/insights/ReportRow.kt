/*
 * Holds one row of a report section's table as an ordered list of cells.
 */
package gr.ixbera.qikstart.domain.insights

data class ReportRow(val cells: List<ReportCell>)
