// A stand-in for Android's PDF backend: a Robolectric shadow of android.graphics.pdf.PdfDocument, used
// by the tests and the README's launcher. Robolectric has no native PDF code (the real startPage throws
// "document is closed!"), so each page is drawn onto a white ARGB_8888 bitmap of the page size and
// writeTo() emits a small PDF in which every page is one JPEG image. Register it with
// @Config(shadows = [ShadowPdfDocument::class]); graphicsMode NATIVE is needed for Canvas/compress.
package com.example.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(PdfDocument::class)
open class ShadowPdfDocument {
    @RealObject
    private lateinit var realDocument: PdfDocument

    private val finished = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private val pageInfos = mutableListOf<PdfDocument.PageInfo>()
    private var current: PdfDocument.Page? = null
    private var currentBitmap: Bitmap? = null
    private var closed = false

    /** Bitmaps of the finished pages, in order, until close() recycles them (for pixel checks). */
    val pageBitmaps: List<Bitmap> get() = finished.map { it.second }

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo?): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        requireNotNull(pageInfo) { "page cannot be null" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val ctor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        ctor.isAccessible = true
        return ctor.newInstance(Canvas(bitmap), pageInfo).also { current = it; currentBitmap = bitmap }
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page?) {
        check(!closed) { "document is closed!" }
        requireNotNull(page) { "page cannot be null" }
        check(page === current) { "invalid page" }
        finished += page.info to currentBitmap!!
        pageInfos += page.info
        // Like the real Page.finish(): the page's canvas goes away (getCanvas() returns null after).
        PdfDocument.Page::class.java.getDeclaredField("mCanvas").apply { isAccessible = true }.set(page, null)
        current = null
        currentBitmap = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pageInfos.toList()

    @Implementation
    protected fun writeTo(out: OutputStream?) {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        requireNotNull(out) { "out cannot be null!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) {
                pdf.write("stream\n".toByteArray()); pdf.write(stream); pdf.write("\nendstream\n".toByteArray())
            }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".toByteArray(Charsets.ISO_8859_1))
        // Objects: 1 catalog, 2 page tree, then per page i: 3+3i page, 4+3i contents, 5+3i image.
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        val kids = finished.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }
        obj("<< /Type /Pages /Kids [$kids] /Count ${finished.size} >>")
        finished.forEachIndexed { i, (info, bitmap) ->
            val w = info.pageWidth
            val h = info.pageHeight
            val base = 3 + 3 * i
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] " +
                "/Resources << /XObject << /Im0 ${base + 2} 0 R >> >> /Contents ${base + 1} 0 R >>")
            val content = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Length ${content.size} >>", content)
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            obj("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        val xref = pdf.size()
        val table = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { table.append(String.format(Locale.ROOT, "%010d 00000 n \n", it)) }
        table.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.write(table.toString().toByteArray(Charsets.ISO_8859_1))
        pdf.writeTo(out)
    }

    @Implementation
    protected fun close() {
        check(current == null) { "Current page not finished!" }
        if (closed) return
        closed = true
        finished.forEach { it.second.recycle() }
        finished.clear()
        // The real constructor opened a CloseGuard; close it so finalize() reports no leak.
        val guard = PdfDocument::class.java.getDeclaredField("mCloseGuard").apply { isAccessible = true }
        (guard.get(realDocument) as? dalvik.system.CloseGuard)?.close()
    }
}
