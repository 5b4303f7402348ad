/*
 * STAND-IN for android.graphics.pdf.PdfDocument's native host code, which Robolectric lacks (writeTo fails with
 * "document is closed!"): a Robolectric shadow of its five native methods, registered for every run in
 * robolectric.properties (with graphicsMode=NATIVE, so pages get real pixels). Each page's Canvas draws into a
 * white bitmap; writeTo writes a PDF 1.4 with one Flate-compressed RGB image per page. PdfDocument's own Java
 * checks stay real, so the project's drawing code (TaxInvoicePdf, PackingLabelPdf, PdfReceipt) runs as written.
 */
package store.mixapps.retail.pos.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.DeflaterOutputStream

/** Stand-in for PdfDocument's host natives: each page's Canvas draws into a Bitmap (real pixels in NATIVE graphics
 *  mode only), writeTo writes one Flate RGB image per page. PdfDocument's own Java checks stay real. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Page(val width: Int, val height: Int, val left: Int, val top: Int, val bitmap: Bitmap)

    companion object {
        private val docs = ConcurrentHashMap<Long, MutableList<Page>>()
        private val lastId = AtomicLong()
        private val nInitRaster = Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
            .apply { isAccessible = true }

        /** The returned native canvas is owned (and freed on finishPage) by the page's Canvas. */
        @JvmStatic @Implementation
        fun nativeStartPage(doc: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            val bitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            docs.getValue(doc) += Page(width, height, left, top, bitmap)
            return nInitRaster.invoke(null, bitmap.nativeInstance) as Long
        }
    }

    @Implementation fun nativeCreateDocument(): Long = lastId.incrementAndGet().also { docs[it] = mutableListOf() }
    @Implementation fun nativeFinishPage(doc: Long) {}
    @Implementation fun nativeClose(doc: Long) { docs.remove(doc)?.forEach { it.bitmap.recycle() } }

    @Implementation
    fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(s: String) = pdf.write(s.toByteArray(Charsets.ISO_8859_1))
        fun obj(dict: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            write("${offsets.size} 0 obj\n$dict\n")
            if (stream != null) { write("stream\n"); pdf.write(stream); write("\nendstream\n") }
            write("endobj\n")
        }
        val pages = docs.getValue(doc)
        write("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] >>")
        pages.forEachIndexed { i, p -> // objects 3+3i page, 4+3i content stream, 5+3i image
            val (w, h) = p.bitmap.width to p.bitmap.height
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.width} ${p.height}] /Contents ${4 + 3 * i} 0 R " +
                "/Resources << /XObject << /Im ${5 + 3 * i} 0 R >> >> >>")
            val place = "q $w 0 0 $h ${p.left} ${p.height - p.top - h} cm /Im Do Q".toByteArray() // origin bottom-left
            obj("<< /Length ${place.size} >>", place)
            val argb = IntArray(w * h).also { p.bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            val rgb = ByteArray(3 * w * h)
            argb.forEachIndexed { j, c -> rgb[3 * j] = (c shr 16).toByte(); rgb[3 * j + 1] = (c shr 8).toByte(); rgb[3 * j + 2] = c.toByte() }
            val flate = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(rgb) } }.toByteArray()
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 " +
                "/Filter /FlateDecode /Length ${flate.size} >>", flate)
        }
        val xref = pdf.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write("%010d 00000 n \n".format(it)) }
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.writeTo(out)
    }
}
