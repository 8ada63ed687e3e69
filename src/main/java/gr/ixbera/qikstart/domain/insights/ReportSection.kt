package gr.ixbera.qikstart.domain.insights

/** A titled, tabular section. */
data class ReportSection(
    val title: String,
    val columns: List<String>,
    val rows: List<ReportRow>,
    /** Note for when [rows] is empty. */
    val emptyNote: String? = null,
)
