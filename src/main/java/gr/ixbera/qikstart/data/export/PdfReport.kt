/*
 * Renders a Report into a multi-page A4 PDF and writes it to a file. write moves a single y cursor
 * down the page through the title, each section's headers, rule and rows, and then the footnotes.
 * The local newPage closure footers and finishes the current page, starts the next one and resets
 * y. Columns sit at fixed fractions of the width between the margins. Pages are finished, then
 * written, then the document is closed.
 */
package gr.ixbera.qikstart.data.export

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import gr.ixbera.qikstart.domain.insights.Report
import java.io.File

object PdfReport {

    // A4 in points.
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    /**
     * Top and side inset. The first baseline and each new page's cursor start here.
     */
    private const val MARGIN = 42f
    private const val ROW_HEIGHT = 15f

    fun write(report: Report, file: File) {
        val pdf = PdfDocument()
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 9f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        val bold = Paint(body).apply { typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) }
        val faint = Paint(body).apply { color = Color.rgb(110, 110, 110) }
        val rule = Paint().apply {
            color = Color.rgb(190, 190, 190)
            strokeWidth = 0.6f
        }

        var pageNo = 1
        var page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNo).create())
        var canvas: Canvas = page.canvas
        var y = MARGIN

        // Reassigns the captured page, canvas and y, so all later drawing in write lands on the
        // new page. Only pages finished here get their footer; the last page gets its own footer
        // after the loops.
        fun newPage() {
            drawFooter(canvas, faint, pageNo, report)
            pdf.finishPage(page)
            pageNo++
            page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNo).create())
            canvas = page.canvas
            y = MARGIN
        }

        // 595 - 2 × 42 = 511 points between the margins.
        val usable = PAGE_WIDTH - 2 * MARGIN
        // The fractions sum to 1.0. Any column past the fifth reuses 0.13, about 66 points.
        val widths = floatArrayOf(0.30f, 0.20f, 0.20f, 0.17f, 0.13f)

        // Title + subtitle.
        canvas.drawText(report.title, MARGIN, y, Paint(bold).apply { textSize = 18f })
        y += 20f
        canvas.drawText(report.subtitle, MARGIN, y, faint)
        y += 26f

        for (section in report.sections) {
            // Breaks once y passes 842 - 42 - 90 = 710, so a section title and its headers are not
            // left at the bottom of a page.
            if (y > PAGE_HEIGHT - MARGIN - 90) newPage()

            canvas.drawText(section.title, MARGIN, y, Paint(bold).apply { textSize = 13f })
            y += 16f

            // Column headers.
            var x = MARGIN
            section.columns.forEachIndexed { i, col ->
                canvas.drawText(col, x, y, bold)
                // Advances by that column's share, for example 0.30 × 511 ≈ 153 points for the
                // first column.
                x += usable * widths[i.coerceAtMost(widths.size - 1)]
            }
            y += 4f
            canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, rule)
            y += 11f

            if (section.rows.isEmpty() && section.emptyNote != null) {
                canvas.drawText(section.emptyNote, MARGIN, y, faint)
                y += ROW_HEIGHT
            }

            for (row in section.rows) {
                // Breaks past 770 points. Only the title is repeated with "(continued)", not the
                // column headers.
                if (y > PAGE_HEIGHT - MARGIN - 30) {
                    newPage()
                    canvas.drawText(section.title + " (continued)", MARGIN, y, bold)
                    y += ROW_HEIGHT
                }
                var cx = MARGIN
                row.cells.forEachIndexed { i, cell ->
                    val p = if (cell.emphasis) bold else body
                    canvas.drawText(cell.text, cx, y, p)
                    cx += usable * widths[i.coerceAtMost(widths.size - 1)]
                }
                y += ROW_HEIGHT
            }
            y += 18f
        }

        // Footnotes move to a fresh page if y is past 740.
        if (y > PAGE_HEIGHT - MARGIN - 60) newPage()
        for (note in report.footnotes) {
            canvas.drawText(note, MARGIN, y, faint)
            y += 13f
        }

        drawFooter(canvas, faint, pageNo, report)
        pdf.finishPage(page)

        // The document is written before close, which releases it even when the write fails.
        try {
            file.outputStream().use { pdf.writeTo(it) }
        } finally {
            pdf.close()
        }
    }

    /**
     * The baseline is 22 points above the bottom edge, inside the 42-point margin.
     */
    private fun drawFooter(canvas: Canvas, faint: Paint, page: Int, report: Report) {
        canvas.drawText(
            "${report.title}  ·  page $page",
            MARGIN,
            PAGE_HEIGHT - 22f,
            faint,
        )
    }
}
