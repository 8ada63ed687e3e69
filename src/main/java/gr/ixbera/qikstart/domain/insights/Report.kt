package gr.ixbera.qikstart.domain.insights

/** A fully-structured report. */
data class Report(
    val title: String,
    val subtitle: String,
    val generatedAtEpochMs: Long,
    val sections: List<ReportSection>,
    val footnotes: List<String>,
)
