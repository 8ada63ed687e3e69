/*
 * Unlike Android's PdfDocument, which writes pages as vector PDF content, each finished page here
 * is written as one full-page RGB image, so text exists only as pixels.
 */
package gr.ixbera.qikstart.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Test-side stand-in for Android's PDF engine behind android.graphics.pdf.PdfDocument (Skia's PDF
 * backend, which Robolectric's native runtime does not carry; unshadowed, every page fails with
 * "document is closed!"). A Robolectric shadow: each page draws on a white bitmap canvas of the
 * page's size, and writeTo writes a PDF 1.4 file with one full-page RGB image per finished page.
 * Text shows in the pixels where Robolectric draws them (@GraphicsMode(NATIVE)).
 *
 * Registered in src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val infos = mutableListOf<PdfDocument.PageInfo>()
    private val finished = mutableListOf<Bitmap>()
    private var current: Bitmap? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        current = bitmap
        // The page info is recorded when a page starts, so getPages includes an unfinished page;
        // Android's PdfDocument adds it only at finishPage.
        infos += info
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    /**
     * The page argument is ignored here, unlike Android's PdfDocument, which throws for a page
     * that is not the current one.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        finished += checkNotNull(current) { "no page started" }
        current = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = infos.toList()

    @Implementation
    fun close() {
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(text: String) = pdf.write(text.toByteArray(Charsets.US_ASCII))
        fun obj(dictionary: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            write("${offsets.size} 0 obj\n$dictionary\n")
            if (stream != null) {
                write("stream\n")
                pdf.write(stream)
                write("\nendstream\n")
            }
            write("endobj\n")
        }
        write("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${finished.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] /Count ${finished.size} >>")
        finished.forEachIndexed { i, page ->
            val (w, h) = page.width to page.height
            val first = 3 + 3 * i
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Contents ${first + 1} 0 R /Resources << /XObject << /Page ${first + 2} 0 R >> >> >>")
            val draw = "q $w 0 0 $h 0 0 cm /Page Do Q".toByteArray(Charsets.US_ASCII)
            obj("<< /Length ${draw.size} >>", draw)
            val pixels = IntArray(w * h).also { page.getPixels(it, 0, w, 0, 0, w, h) }
            val rgb = ByteArray(pixels.size * 3)
            pixels.forEachIndexed { p, c ->
                rgb[3 * p] = (c shr 16).toByte()
                rgb[3 * p + 1] = (c shr 8).toByte()
                rgb[3 * p + 2] = c.toByte()
            }
            val packed = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(rgb) } }
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${packed.size()} >>", packed.toByteArray())
        }
        val xref = pdf.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write(String.format("%010d 00000 n \n", it)) }
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toByteArray())
    }
}
