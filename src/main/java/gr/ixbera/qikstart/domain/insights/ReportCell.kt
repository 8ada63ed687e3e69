package gr.ixbera.qikstart.domain.insights

/** A single cell. [emphasis] marks text to highlight. */
data class ReportCell(val text: String, val emphasis: Boolean = false)
