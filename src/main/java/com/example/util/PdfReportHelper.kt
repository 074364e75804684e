/*
 * Builds three kinds of A4 PDF report by drawing straight onto android.graphics.pdf.PdfDocument
 * page canvases: a customer balance list, a single-customer statement with a running balance, and
 * a product price list. Each public generator opens a document and draws a page frame and a column
 * header. It then lays out 32-point rows, finishing the page and redrawing frame and column header
 * whenever the next row would pass y 780. All text goes through drawRtlText. Each generator shares
 * one TextPaint and one Paint with its private helpers, so every drawing step sets the color, size
 * and typeface it needs. The result is written under the cache's reports directory, and the File
 * is returned, or null if any exception was thrown.
 */
package com.example.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.example.data.dao.CustomerWithBalance
import com.example.data.model.Product
import com.example.data.model.Transaction
import java.io.File
import java.io.FileOutputStream

/**
 * Holds no state of its own: documents, paints and positions live in locals of each generator
 * call, so separate calls share nothing.
 */
object PdfReportHelper {

    /**
     * Draws text with its top-left corner at (x, y) inside a box width points wide, letting
     * StaticLayout handle wrapping and bidirectional ordering. With the layout's default direction
     * detection, a paragraph that starts with a right-to-left character runs RTL. ALIGN_NORMAL
     * then puts Persian text flush right in the box, and ALIGN_OPPOSITE flush left. Text wider
     * than width wraps onto further lines below y, and nothing limits its height.
     */
    private fun drawRtlText(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        width: Int,
        paint: TextPaint,
        align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
    ) {
        // save and restore bracket the translate so the shift to (x, y) is undone after drawing;
        // without restore, each later call's offsets would add onto the previous ones.
        canvas.save()
        canvas.translate(x, y)
        // Spacing multiplier 1.0 with zero extra keeps line height at the font's own metrics, and
        // the final false turns off the extra font padding above the first line.
        val staticLayout = StaticLayout(
            text,
            paint,
            width,
            align,
            1.0f,
            0.0f,
            false
        )
        staticLayout.draw(canvas)
        canvas.restore()
    }

    /**
     * Produces one row per customer in the order the list is given; nothing here sorts or filters.
     * An empty list still yields a one-page PDF with frame and column titles only. Returns the
     * written file, or null after printing the stack trace if drawing, creating the directory or
     * writing throws.
     */
    fun generateCustomersPdfReport(
        context: Context,
        storeName: String,
        customers: List<CustomerWithBalance>
    ): File? {
        try {
            val pdfDocument = PdfDocument()
            // 595 × 842 points is A4 in PDF units; every x coordinate below assumes this width
            // with 40-point side margins, so tables span x 40 to 555.
            val pageWidth = 595
            val pageHeight = 842
            // The same PageInfo is reused for every page started below.
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()

            // page and canvas are vars because each page break replaces them; pageNumber is only
            // printed in the footer.
            var pageNumber = 1
            var page = pdfDocument.startPage(pageInfo)
            var canvas = page.canvas

            // These two paints are mutated by every helper and every row step, and each draw sets
            // what it needs just before drawing. Moving a step therefore means checking what the
            // previous step left in the paints.
            val textPaint = TextPaint()
            textPaint.color = Color.BLACK
            textPaint.isAntiAlias = true
            textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

            val linePaint = Paint()
            linePaint.color = Color.parseColor("#CCCCCC")
            linePaint.strokeWidth = 1f
            linePaint.isAntiAlias = true

            // Read once, so every page and the file name carry the same date for the whole run.
            val todayDate = JalaliHelper.getJalaliDate(System.currentTimeMillis())

            // 1. رسم سرصفحه و پاورقی پیش‌فرض
            drawCustomersHeaderAndFooter(
                textPaint, storeName, todayDate, linePaint, canvas, pageNumber
            )

            // 2. عناوین ستون‌های جدول
            var currentY = 130f
            // The helper draws its band at a fixed y of 130, which is why currentY starts at 130
            // here and after each page break. The +38 is the 28-point band plus a 10-point gap,
            // putting the first row at y 168.
            drawCustomersTableHeader(linePaint, textPaint, canvas)
            currentY += 38f

            // 3. افزودن سطر به سطر بدهکاران برای پشتیبانی کامل از صفحات متوالی
            val rowHeight = 32f
            var index = 0
            // A row is drawn on the current page only while its bottom, currentY + 32, stays at or
            // below 780, keeping the footer rule at 792 clear. Rows start at 168, 200, … up to 744
            // (bottom 776), so a page holds 19 customers. The 20th sees 776 + 32 = 808 > 780 and
            // starts a new page.
            for (customer in customers) {
                // بررسی عبور از سقف منطقی صفحه (با در نظر گرفتن حاشیه پایینی و پاورقی)
                if (currentY + rowHeight > 780f) {
                    // The open page is finished before startPage is called again, since
                    // PdfDocument allows only one started page at a time.
                    pdfDocument.finishPage(page)
                    pageNumber++
                    page = pdfDocument.startPage(pageInfo)
                    canvas = page.canvas

                    // بازترسیم هدر و فوتر صفحات جدید
                    drawCustomersHeaderAndFooter(
                        textPaint, storeName, todayDate, linePaint, canvas, pageNumber
                    )
                    currentY = 130f
                    drawCustomersTableHeader(linePaint, textPaint, canvas)
                    currentY += 38f
                }

                // Alternating Background color for current row
                if (index % 2 == 1) {
                    val bgRowPaint = Paint().apply {
                        color = Color.parseColor("#F8FAFC")
                        isAntiAlias = true
                    }
                    canvas.drawRect(40f, currentY, 555f, currentY + rowHeight, bgRowPaint)
                }

                // Row bottom soft border
                linePaint.color = Color.parseColor("#F1F5F9")
                linePaint.strokeWidth = 0.8f
                canvas.drawLine(40f, currentY + rowHeight, 555f, currentY + rowHeight, linePaint)

                // Size and typeface are reset at every row start because the previous row ended
                // with bold balance text. The frame helper also leaves the paint at its 9-point
                // footer settings.
                textPaint.textSize = 10f
                textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

                // 1. ردیف
                textPaint.color = Color.parseColor("#64748B")
                // Numbering is 1-based: index 0 prints as 1.
                val indexText = JalaliHelper.convertToPersianDigits((index + 1).toString())
                // Column boxes from right to left are: number 520–555, name 290–515, phone
                // 180–285, status 125–175 and amount 40–120, with 5-point gaps.
                // drawCustomersTableHeader repeats the same x and widths, so a column change means
                // editing both. The +8 places text 8 points below the row top.
                drawRtlText(canvas, indexText, 520f, currentY + 8f, 35, textPaint, Layout.Alignment.ALIGN_CENTER)

                // 2. نام شخص (Farsi)
                textPaint.color = Color.parseColor("#0F172A")
                var customerName = customer.name
                // Names longer than 30 characters keep their first 27 plus three dots, so a
                // 35-character name prints as exactly 30 characters.
                if (customerName.length > 30) {
                    customerName = customerName.substring(0, 27) + "..."
                }
                drawRtlText(canvas, customerName, 290f, currentY + 8f, 225, textPaint, Layout.Alignment.ALIGN_NORMAL)

                // 3. شماره تلفن
                textPaint.color = Color.parseColor("#475569")
                // A blank phone, whether empty or whitespace only, prints as three dashes and
                // skips digit conversion.
                val phoneText = if (customer.phone.isBlank()) "---" else JalaliHelper.convertToPersianDigits(customer.phone)
                drawRtlText(canvas, phoneText, 180f, currentY + 8f, 105, textPaint, Layout.Alignment.ALIGN_CENTER)

                // 4. وضعیت (بدهکار / تسویه / بستانکار)
                val balance = customer.balance
                // Sign convention: a positive balance marks a debtor (بدهکار), a negative one a
                // creditor (بستانکار), and zero a settled account (تسویه). The chosen color string
                // is reused for the amount column.
                val balanceText: String
                val balanceColor: String
                if (balance > 0L) {
                    balanceText = "بدهکار"
                    balanceColor = "#EF4444"
                } else if (balance < 0L) {
                    balanceText = "بستانکار"
                    balanceColor = "#10B981"
                } else {
                    balanceText = "تسویه"
                    balanceColor = "#64748B"
                }
                textPaint.color = Color.parseColor(balanceColor)
                textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                drawRtlText(canvas, balanceText, 125f, currentY + 8f, 50, textPaint, Layout.Alignment.ALIGN_CENTER)

                // 5. مبلغ مانده (تومان)
                textPaint.color = Color.parseColor(balanceColor)
                textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                // The amount is printed without a sign. A balance of -15000 passes 15000 to
                // formatNumber and appends the (طلب) marker, so only that marker and the color
                // show the direction. Zero skips formatNumber and prints a single Persian zero
                // digit.
                val formattedBalance = when {
                    balance > 0L -> JalaliHelper.formatNumber(balance)
                    balance < 0L -> JalaliHelper.formatNumber(-balance) + " (طلب)"
                    else -> "۰"
                }
                drawRtlText(canvas, formattedBalance, 40f, currentY + 8f, 80, textPaint, Layout.Alignment.ALIGN_OPPOSITE)

                // Advancing by exactly rowHeight puts the next row's top on this row's bottom
                // border.
                currentY += rowHeight
                index++
            }

            // The last page stays open after the loop and must be finished before writeTo, even
            // when no rows were drawn.
            pdfDocument.finishPage(page)

            // Reports go to cacheDir/reports, which is created when absent; the result of mkdirs
            // is not checked.
            val reportsDir = File(context.cacheDir, "reports")
            if (!reportsDir.exists()) {
                reportsDir.mkdirs()
            }

            // Slashes in the date would act as path separators, so they become underscores to keep
            // the file directly in reports. Runs on the same day produce the same name, so a later
            // run overwrites the earlier file.
            val safeDateStr = todayDate.replace("/", "_")
            val fileName = "store_balance_report_$safeDateStr.pdf"
            val outputFile = File(reportsDir, fileName)

            try {
                // use closes the stream, and the finally closes the PdfDocument whether or not
                // writeTo throws. An exception still reaches the outer catch, and the method
                // returns null.
                FileOutputStream(outputFile).use { pdfDocument.writeTo(it) }
            } finally {
                pdfDocument.close()
            }
            return outputFile
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Draws the frame repeated on every page: a bar at y 40–48, then title and subtitle
     * right-aligned in the box 255–555, with the date flush left in 40–240. A rule at y 115 closes
     * the header and one at y 792 opens the footer. The page number and program caption go at y
     * 804. The helper leaves textPaint at 9-point normal and linePaint at the 1.5-point rule
     * settings.
     */
    private fun drawCustomersHeaderAndFooter(
        textPaint: TextPaint,
        storeName: String,
        todayDate: String,
        linePaint: Paint,
        canvas: Canvas,
        pageNum: Int
    ) {
        // ۱. نوار سبز فوقانی
        val headerBarPaint = Paint().apply {
            color = Color.parseColor("#059669")
            isAntiAlias = true
        }
        canvas.drawRect(40f, 40f, 555f, 48f, headerBarPaint)

        // ۲. عنوان اصلی دفترچه و تاریخ به صورت RTL
        textPaint.color = Color.parseColor("#059669")
        textPaint.textSize = 14f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        drawRtlText(canvas, "دفتر حساب: $storeName", 255f, 60f, 300, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#1E293B")
        textPaint.textSize = 11f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        drawRtlText(canvas, "گزارش وضعیت و مانده حساب بدهکاران", 255f, 82f, 300, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#64748B")
        textPaint.textSize = 10f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        drawRtlText(canvas, "تاریخ گزارش: $todayDate", 40f, 66f, 200, textPaint, Layout.Alignment.ALIGN_OPPOSITE)

        // ۳. خط جداکننده زیر سربرگ
        linePaint.color = Color.parseColor("#E2E8F0")
        linePaint.strokeWidth = 1.5f
        canvas.drawLine(40f, 115f, 555f, 115f, linePaint)

        // ۴. خط جداکننده بالای فوتر
        canvas.drawLine(40f, 792f, 555f, 792f, linePaint)

        // ۵. شماره صفحه
        textPaint.color = Color.parseColor("#94A3B8")
        textPaint.textSize = 9f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        val pageText = "صفحه ${JalaliHelper.convertToPersianDigits(pageNum.toString())}"
        // 247.5 plus half of the 100-point box is 297.5, the horizontal middle of the 595-point
        // page.
        drawRtlText(canvas, pageText, 247.5f, 804f, 100, textPaint, Layout.Alignment.ALIGN_CENTER)

        // ۶. معرفی برنامه در کف صفحه
        drawRtlText(canvas, "برنامه مدیریت بدهکاران", 40f, 804f, 200, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
    }

    /**
     * Draws a shaded band from y 130 to 158, with rules on both edges and the five column titles 8
     * points into it. Its y is fixed, unlike the other table header helpers that take startY, so
     * callers must keep currentY at 130 when calling it.
     */
    private fun drawCustomersTableHeader(
        linePaint: Paint,
        textPaint: TextPaint,
        canvas: Canvas
    ) {
        // رنگ‌بندی زمینه سربرگ جدول
        val headerBgPaint = Paint().apply {
            color = Color.parseColor("#F1F5F9")
            isAntiAlias = true
        }
        canvas.drawRect(40f, 130f, 555f, 130f + 28f, headerBgPaint)

        // خط فوقانی و تحتانی هدر جدول
        linePaint.color = Color.parseColor("#CBD5E1")
        linePaint.strokeWidth = 1f
        canvas.drawLine(40f, 130f, 555f, 130f, linePaint)
        canvas.drawLine(40f, 130f + 28f, 555f, 130f + 28f, linePaint)

        textPaint.color = Color.parseColor("#334155")
        textPaint.textSize = 10f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

        // عناوین جدول راست‌به‌چپ (RTL)
        drawRtlText(canvas, "ردیف", 520f, 138f, 35, textPaint, Layout.Alignment.ALIGN_CENTER)
        drawRtlText(canvas, "نام شخص", 290f, 138f, 225, textPaint, Layout.Alignment.ALIGN_NORMAL)
        drawRtlText(canvas, "شماره تلفن", 180f, 138f, 105, textPaint, Layout.Alignment.ALIGN_CENTER)
        drawRtlText(canvas, "وضعیت", 125f, 138f, 50, textPaint, Layout.Alignment.ALIGN_CENTER)
        drawRtlText(canvas, "مانده (تومان)", 40f, 138f, 80, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
    }

    // --- تابع تولید صورتحساب تفصیلی اختصاصی یک مشتری (Single Customer Statement PDF) ---
    fun generateSingleCustomerPdfReport(
        context: Context,
        storeName: String,
        customer: CustomerWithBalance,
        transactions: List<Transaction>
    ): File? {
        // Builds a one-customer statement: the page frame, a summary box filled from the
        // customer's own totals, then every transaction in time order with a running balance. An
        // empty transaction list still yields the summary box and an empty table header.
        try {
            val pdfDocument = PdfDocument()
            val pageWidth = 595
            val pageHeight = 842
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()

            var pageNumber = 1
            var page = pdfDocument.startPage(pageInfo)
            var canvas = page.canvas

            val textPaint = TextPaint()
            textPaint.color = Color.BLACK
            textPaint.isAntiAlias = true
            textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

            val linePaint = Paint()
            linePaint.color = Color.parseColor("#CCCCCC")
            linePaint.strokeWidth = 1f
            linePaint.isAntiAlias = true

            val todayDate = JalaliHelper.getJalaliDate(System.currentTimeMillis())

            // ۱. رسم هدر و فوتر صفحه
            drawSingleCustomerHeaderAndFooter(
                textPaint, storeName, todayDate, linePaint, canvas, pageNumber
            )

            // ۲. بخش اطلاعات دقیق مشتری
            var currentY = 125f
            // The summary box is drawn at its own fixed y 125 and is 100 points tall. Adding 115
            // to currentY puts the table header at 240, 15 points below the box. The 125 here and
            // startY in drawSingleCustomerMetaSection move together.
            drawSingleCustomerMetaSection(linePaint, textPaint, customer, canvas)
            currentY += 115f

            // ۳. سربرگ جدول گردش حساب جزئیاتی
            drawSingleTableHeader(linePaint, textPaint, canvas, currentY)
            // First-page rows start at 240 + 38 = 278, so page one fits 15 rows (tops 278 to 726,
            // last bottom 758). Later pages restart at 130 without the summary box and fit 19
            // rows.
            currentY += 38f

            // ۴. رسم چرخشی ردیف‌های گردش حساب هر مشتری با محاسبه موجودی تجمعی
            val rowHeight = 32f
            // The running balance starts at zero and sums only the transactions passed in; no
            // opening balance is added.
            var runningBalance = 0L
            // Sorted by timestamp, with id breaking ties for equal timestamps, so the running
            // column is the same whatever order the list arrives in.
            val sortedTransactions = transactions.sortedWith(compareBy({ it.timestamp }, { it.id }))

            // محاسبه موجودی تجمعی برای هر تراکنش
            val txWithRunningBalance = sortedTransactions.map { tx ->
                if (tx.type == "DEBT") {
                    runningBalance += tx.amount
                } else {
                    runningBalance -= tx.amount
                }
                Pair(tx, runningBalance)
            }

            var index = 0
            for ((tx, currentBalance) in txWithRunningBalance) {
                if (currentY + rowHeight > 780f) {
                    pdfDocument.finishPage(page)
                    pageNumber++
                    page = pdfDocument.startPage(pageInfo)
                    canvas = page.canvas

                    // رسم هدر و فوتر صفحات بعدی
                    drawSingleCustomerHeaderAndFooter(
                        textPaint, storeName, todayDate, linePaint, canvas, pageNumber
                    )
                    // Continuation pages skip the summary box and place the table header at y 130,
                    // as the other reports do.
                    currentY = 130f
                    drawSingleTableHeader(linePaint, textPaint, canvas, currentY)
                    currentY += 38f
                }

                // رنگ پس‌زمینه یکپارچه در ردیف‌های فرد
                if (index % 2 == 1) {
                    val bgRowPaint = Paint().apply {
                        color = Color.parseColor("#F8FAFC")
                        isAntiAlias = true
                    }
                    canvas.drawRect(40f, currentY, 555f, currentY + rowHeight, bgRowPaint)
                }

                // خط جداکننده نازک بین سطرهای جدول
                linePaint.color = Color.parseColor("#F1F5F9")
                linePaint.strokeWidth = 0.8f
                canvas.drawLine(40f, currentY + rowHeight, 555f, currentY + rowHeight, linePaint)

                textPaint.textSize = 9.5f
                textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

                // 1. ردیف (RTL)
                textPaint.color = Color.parseColor("#64748B")
                val indexText = JalaliHelper.convertToPersianDigits((index + 1).toString())
                drawRtlText(canvas, indexText, 520f, currentY + 8f, 35, textPaint, Layout.Alignment.ALIGN_CENTER)

                // 2. تاریخ و ساعت
                textPaint.color = Color.parseColor("#334155")
                // Date and time are joined with a space before conversion, so digits in both parts
                // go through convertToPersianDigits together.
                val dateText = tx.jalaliDate + " " + tx.jalaliTime
                drawRtlText(canvas, JalaliHelper.convertToPersianDigits(dateText), 425f, currentY + 8f, 95, textPaint, Layout.Alignment.ALIGN_CENTER)

                // 3. شرح تراکنش
                textPaint.color = Color.parseColor("#1E293B")
                textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
                var desc = tx.description
                // A blank description is replaced by a placeholder before the length check. Text
                // over 28 characters keeps its first 25 plus three dots.
                if (desc.isBlank()) desc = "ثبت بدون شرح"
                if (desc.length > 28) {
                    desc = desc.substring(0, 25) + "..."
                }
                drawRtlText(canvas, desc, 270f, currentY + 8f, 155, textPaint, Layout.Alignment.ALIGN_NORMAL)

                // 4. بدهکار
                if (tx.type == "DEBT") {
                    textPaint.color = Color.parseColor("#EF4444")
                    textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                    drawRtlText(canvas, JalaliHelper.formatNumber(tx.amount), 195f, currentY + 8f, 75, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
                } else {
                    textPaint.color = Color.parseColor("#94A3B8")
                    textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
                    drawRtlText(canvas, "-", 195f, currentY + 8f, 75, textPaint, Layout.Alignment.ALIGN_CENTER)
                }

                // 5. بستانکار
                if (tx.type != "DEBT") {
                    textPaint.color = Color.parseColor("#10B981")
                    textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                    drawRtlText(canvas, JalaliHelper.formatNumber(tx.amount), 120f, currentY + 8f, 75, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
                } else {
                    textPaint.color = Color.parseColor("#94A3B8")
                    textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
                    drawRtlText(canvas, "-", 120f, currentY + 8f, 75, textPaint, Layout.Alignment.ALIGN_CENTER)
                }

                // 6. موجودی تجمعی تا این لحظه (Running Balance)
                textPaint.color = when {
                    currentBalance > 0L -> Color.parseColor("#EF4444")
                    currentBalance < 0L -> Color.parseColor("#10B981")
                    else -> Color.parseColor("#475569")
                }
                textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

                val suffix = when {
                    currentBalance > 0L -> " بد"
                    currentBalance < 0L -> " بس"
                    else -> ""
                }
                val displayBalance = JalaliHelper.formatNumber(kotlin.math.abs(currentBalance)) + suffix
                drawRtlText(canvas, displayBalance, 40f, currentY + 8f, 80, textPaint, Layout.Alignment.ALIGN_OPPOSITE)

                currentY += rowHeight
                index++
            }

            // Finishes the last open page before the document is written.
            pdfDocument.finishPage(page)

            val reportsDir = File(context.cacheDir, "reports")
            if (!reportsDir.exists()) {
                reportsDir.mkdirs()
            }

            // Spaces and slashes in the name become underscores so the name cannot introduce
            // directories; other characters pass through unchanged. Two customers with the same
            // name on the same day get the same file name.
            val safeCustomerName = customer.name.replace(" ", "_").replace("/", "_")
            val safeDate = todayDate.replace("/", "_")
            val fileName = "statement_${safeCustomerName}_$safeDate.pdf"
            val outputFile = File(reportsDir, fileName)

            try {
                FileOutputStream(outputFile).use { pdfDocument.writeTo(it) }
            } finally {
                pdfDocument.close()
            }
            return outputFile
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Draws the same frame layout, with the same paint side effects, as
     * drawCustomersHeaderAndFooter, differing only in the subtitle text. The two are separate
     * copies, so editing one leaves the other unchanged.
     */
    private fun drawSingleCustomerHeaderAndFooter(
        textPaint: TextPaint,
        storeName: String,
        todayDate: String,
        linePaint: Paint,
        canvas: Canvas,
        pageNum: Int
    ) {
        val headerBarPaint = Paint().apply {
            color = Color.parseColor("#059669")
            isAntiAlias = true
        }
        canvas.drawRect(40f, 40f, 555f, 48f, headerBarPaint)

        textPaint.color = Color.parseColor("#059669")
        textPaint.textSize = 14f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        drawRtlText(canvas, "دفتر حساب: $storeName", 255f, 60f, 300, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#1E293B")
        textPaint.textSize = 11f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        drawRtlText(canvas, "گزارش صورت‌حساب و ریز تراکنش‌ها", 255f, 82f, 300, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#64748B")
        textPaint.textSize = 10f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        drawRtlText(canvas, "تاریخ گزارش: $todayDate", 40f, 66f, 200, textPaint, Layout.Alignment.ALIGN_OPPOSITE)

        linePaint.color = Color.parseColor("#E2E8F0")
        linePaint.strokeWidth = 1.5f
        canvas.drawLine(40f, 115f, 555f, 115f, linePaint)
        canvas.drawLine(40f, 792f, 555f, 792f, linePaint)

        textPaint.color = Color.parseColor("#94A3B8")
        textPaint.textSize = 9f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        val pageText = "صفحه ${JalaliHelper.convertToPersianDigits(pageNum.toString())}"
        drawRtlText(canvas, pageText, 247.5f, 804f, 100, textPaint, Layout.Alignment.ALIGN_CENTER)
        drawRtlText(canvas, "برنامه مدیریت بدهکاران", 40f, 804f, 200, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
    }

    /**
     * Draws a bordered box from y 125 to 225 in three bands: name and phone at +8, debt limit and
     * category at +30, and, below an inner rule at +53, captions at +60 with amounts at +76. In
     * each pair the label sits to the right of its value, following RTL reading order. Nothing
     * here reads the transactions; all figures come from customer's fields.
     */
    private fun drawSingleCustomerMetaSection(
        linePaint: Paint,
        textPaint: TextPaint,
        customer: CustomerWithBalance,
        canvas: Canvas
    ) {
        val startY = 125f
        val bgPaint = Paint().apply {
            color = Color.parseColor("#F8FAFC")
            isAntiAlias = true
        }
        canvas.drawRect(40f, startY, 555f, startY + 100f, bgPaint)

        linePaint.color = Color.parseColor("#E2E8F0")
        linePaint.strokeWidth = 1f
        canvas.drawLine(40f, startY, 555f, startY, linePaint)
        canvas.drawLine(40f, startY + 100f, 555f, startY + 100f, linePaint)
        canvas.drawLine(40f, startY, 40f, startY + 100f, linePaint)
        canvas.drawLine(555f, startY, 555f, startY + 100f, linePaint)

        // ردیف اول: نام و تلفن
        textPaint.textSize = 10f
        textPaint.color = Color.parseColor("#475569")
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        drawRtlText(canvas, "نام مشتری:", 470f, startY + 8f, 75, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#0F172A")
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        drawRtlText(canvas, customer.name, 310f, startY + 8f, 155, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#475569")
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        drawRtlText(canvas, "شماره تلفن:", 200f, startY + 8f, 75, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#0F172A")
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // A blank phone shows a "not recorded" label here, unlike the dashes used in the list
        // report.
        val phoneText = if (customer.phone.isBlank()) "ثبت نشده" else JalaliHelper.convertToPersianDigits(customer.phone)
        drawRtlText(canvas, phoneText, 50f, startY + 8f, 145, textPaint, Layout.Alignment.ALIGN_NORMAL)

        // ردیف دوم: سقف بدهی و طبقه‌بندی
        textPaint.color = Color.parseColor("#475569")
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        drawRtlText(canvas, "سقف بدهی مجاز:", 440f, startY + 30f, 105, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#0F172A")
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        drawRtlText(canvas, JalaliHelper.formatNumber(customer.maxDebtLimit) + " تومان", 310f, startY + 30f, 125, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#475569")
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        drawRtlText(canvas, "دسته بندی:", 200f, startY + 30f, 75, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#0F172A")
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // A blank manualCategory falls back to the general label عمومی.
        val category = if (customer.manualCategory.isBlank()) "عمومی" else customer.manualCategory
        drawRtlText(canvas, category, 50f, startY + 30f, 145, textPaint, Layout.Alignment.ALIGN_NORMAL)

        // جداکننده داخلی میانی
        linePaint.color = Color.parseColor("#E2E8F0")
        canvas.drawLine(50f, startY + 53f, 545f, startY + 53f, linePaint)

        // ردیف سوم: خلاصه ارقام حسابداری (بدهی + تسویه = مانده نهایی)
        textPaint.color = Color.parseColor("#64748B")
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        drawRtlText(canvas, "کل بدهی ثبت‌شده", 430f, startY + 60f, 115, textPaint, Layout.Alignment.ALIGN_CENTER)
        drawRtlText(canvas, "کل تسویه‌ شده", 240f, startY + 60f, 115, textPaint, Layout.Alignment.ALIGN_CENTER)
        drawRtlText(canvas, "مانده بدهی نهایی", 50f, startY + 60f, 115, textPaint, Layout.Alignment.ALIGN_CENTER)

        // The amounts are set in 10.5-point bold. Caption and value share each 115-wide box at x
        // 430, 240 and 50, so every value centers under its caption.
        textPaint.textSize = 10.5f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textPaint.color = Color.parseColor("#EF4444")
        drawRtlText(canvas, JalaliHelper.formatNumber(customer.totalDebt) + " تومان", 430f, startY + 76f, 115, textPaint, Layout.Alignment.ALIGN_CENTER)

        textPaint.color = Color.parseColor("#10B981")
        drawRtlText(canvas, JalaliHelper.formatNumber(customer.totalSettlement) + " تومان", 240f, startY + 76f, 115, textPaint, Layout.Alignment.ALIGN_CENTER)

        val balance = customer.balance
        val balanceColor = when {
            balance > 0L -> "#EF4444"
            balance < 0L -> "#10B981"
            else -> "#475569"
        }
        // A balance of 2000 prints as formatted 2000 with (بدهکار), and -2000 prints as 2000 with
        // (بستانکار). Zero prints a fully-settled label instead of any number.
        val balanceText = when {
            balance > 0L -> JalaliHelper.formatNumber(balance) + " (بدهکار)"
            balance < 0L -> JalaliHelper.formatNumber(kotlin.math.abs(balance)) + " (بستانکار)"
            else -> "تسویه کامل"
        }
        textPaint.color = Color.parseColor(balanceColor)
        drawRtlText(canvas, balanceText, 50f, startY + 76f, 115, textPaint, Layout.Alignment.ALIGN_CENTER)
    }

    /**
     * Draws the six-column header band at startY, which the caller sets to 240 on page one and 130
     * afterwards. Boxes from right to left are: number 520–555, date 425–520, description 270–425,
     * debit 195–270, credit 120–195 and balance 40–120. The row drawing uses the same positions.
     * It leaves textPaint at 9.5-point bold, which each row resets.
     */
    private fun drawSingleTableHeader(
        linePaint: Paint,
        textPaint: TextPaint,
        canvas: Canvas,
        startY: Float
    ) {
        val headerBgPaint = Paint().apply {
            color = Color.parseColor("#F1F5F9")
            isAntiAlias = true
        }
        canvas.drawRect(40f, startY, 555f, startY + 28f, headerBgPaint)

        linePaint.color = Color.parseColor("#CBD5E1")
        linePaint.strokeWidth = 1f
        canvas.drawLine(40f, startY, 555f, startY, linePaint)
        canvas.drawLine(40f, startY + 28f, 555f, startY + 28f, linePaint)

        textPaint.color = Color.parseColor("#334155")
        textPaint.textSize = 9.5f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

        drawRtlText(canvas, "ردیف", 520f, startY + 8f, 35, textPaint, Layout.Alignment.ALIGN_CENTER)
        drawRtlText(canvas, "تاریخ و ساعت", 425f, startY + 8f, 95, textPaint, Layout.Alignment.ALIGN_CENTER)
        drawRtlText(canvas, "شرح تراکنش (جزئیات)", 270f, startY + 8f, 155, textPaint, Layout.Alignment.ALIGN_NORMAL)
        drawRtlText(canvas, "بدهکار", 195f, startY + 8f, 75, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
        drawRtlText(canvas, "بستانکار", 120f, startY + 8f, 75, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
        drawRtlText(canvas, "مانده (تومان)", 40f, startY + 8f, 80, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
    }

    // --- تابع تولید قیمتنامه عمومی کالا و خدمات اختصاصی (Pricing Details Catalog PDF) ---
    fun generateProductsPdfReport(
        context: Context,
        storeName: String,
        categoryName: String,
        products: List<Product>
    ): File? {
        // Builds a price list in the order the products are given. categoryName only labels the
        // header and the file name; it does not filter the list.
        try {
            val pdfDocument = PdfDocument()
            val pageWidth = 595
            val pageHeight = 842
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()

            var pageNumber = 1
            var page = pdfDocument.startPage(pageInfo)
            var canvas = page.canvas

            val textPaint = TextPaint()
            textPaint.color = Color.BLACK
            textPaint.isAntiAlias = true
            textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

            val linePaint = Paint()
            linePaint.color = Color.parseColor("#CCCCCC")
            linePaint.strokeWidth = 1f
            linePaint.isAntiAlias = true

            val todayDate = JalaliHelper.getJalaliDate(System.currentTimeMillis())

            // ۱. رسم هدر وفوتر استاندارد
            drawProductsHeaderAndFooter(
                textPaint, storeName, categoryName, todayDate, linePaint, canvas, pageNumber
            )

            // ۲. سربرگ ستون‌های جدول
            var currentY = 130f
            drawProductsTableHeader(linePaint, textPaint, canvas, currentY)
            currentY += 38f

            // ۳. چرخش ثبتی ردیف‌ها
            val rowHeight = 32f
            var index = 0
            // Pagination matches the customer list: rows start at y 168 and each page holds 19
            // products.
            for (product in products) {
                // رفتن به صفحه بعد پیش از رسیدن به پاورقی
                if (currentY + rowHeight > 780f) {
                    pdfDocument.finishPage(page)
                    pageNumber++
                    page = pdfDocument.startPage(pageInfo)
                    canvas = page.canvas

                    // بازترسیم هدر و فوتر در صفحه بعدی
                    drawProductsHeaderAndFooter(
                        textPaint, storeName, categoryName, todayDate, linePaint, canvas, pageNumber
                    )
                    currentY = 130f
                    drawProductsTableHeader(linePaint, textPaint, canvas, currentY)
                    currentY += 38f
                }

                // پس‌زمینه خاکستری ملایم سطرهای یک‌در‌میان
                if (index % 2 == 1) {
                    val bgRowPaint = Paint().apply {
                        color = Color.parseColor("#F8FAFC")
                        isAntiAlias = true
                    }
                    canvas.drawRect(40f, currentY, 555f, currentY + rowHeight, bgRowPaint)
                }

                // خط افقی جداسازی سطرها
                linePaint.color = Color.parseColor("#F1F5F9")
                linePaint.strokeWidth = 0.8f
                canvas.drawLine(40f, currentY + rowHeight, 555f, currentY + rowHeight, linePaint)

                textPaint.textSize = 10f
                textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

                // 1. ردیف
                textPaint.color = Color.parseColor("#64748B")
                val indexStr = JalaliHelper.convertToPersianDigits((index + 1).toString())
                drawRtlText(canvas, indexStr, 520f, currentY + 8f, 35, textPaint, Layout.Alignment.ALIGN_CENTER)

                // 2. نام محصول یا خدمات
                textPaint.color = Color.parseColor("#0F172A")
                var productName = product.name
                // Names over 32 characters keep their first 29 plus three dots.
                if (productName.length > 32) {
                    productName = productName.substring(0, 29) + "..."
                }
                drawRtlText(canvas, productName, 270f, currentY + 8f, 245, textPaint, Layout.Alignment.ALIGN_NORMAL)

                // 3. دسته‌بندی
                textPaint.color = Color.parseColor("#475569")
                var productCategory = product.category
                // Categories over 12 characters keep their first 10 plus two dots, so a
                // 15-character category prints as 12 characters.
                if (productCategory.length > 12) {
                    productCategory = productCategory.substring(0, 10) + ".."
                }
                drawRtlText(canvas, productCategory, 180f, currentY + 8f, 85, textPaint, Layout.Alignment.ALIGN_CENTER)

                // 4. قیمت قبلی
                textPaint.color = Color.parseColor("#94A3B8")
                // A prevPrice of zero or less counts as having no earlier price and prints as a
                // dash.
                val prevPriceStr = if (product.prevPrice > 0L) JalaliHelper.formatNumber(product.prevPrice) else "-"
                drawRtlText(canvas, prevPriceStr, 115f, currentY + 8f, 60, textPaint, Layout.Alignment.ALIGN_OPPOSITE)

                // 5. قیمت جدید (با رنگ برجسته تاکید عمده)
                textPaint.color = Color.parseColor("#0F766E")
                textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                drawRtlText(canvas, JalaliHelper.formatNumber(product.salePrice), 40f, currentY + 8f, 70, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
                // Bold is turned off right after the sale price, and the next row also resets the
                // typeface at its start.
                textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

                currentY += rowHeight
                index++
            }

            pdfDocument.finishPage(page)

            val reportsDir = File(context.cacheDir, "reports")
            if (!reportsDir.exists()) {
                reportsDir.mkdirs()
            }

            // Spaces and slashes in the category become underscores so the name stays a single
            // path segment. The same category on the same day reuses the file name.
            val safeCategory = categoryName.replace(" ", "_").replace("/", "_")
            val safeDate = todayDate.replace("/", "_")
            val fileName = "pricing_list_${safeCategory}_${safeDate}.pdf"
            val file = File(reportsDir, fileName)

            try {
                FileOutputStream(file).use { pdfDocument.writeTo(it) }
            } finally {
                pdfDocument.close()
            }
            return file
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Draws the same frame layout as the customer reports, with its own accent color and a store
     * title. The subtitle comes from categoryName: the value همه ("all") prints as "all products",
     * and any other value as دسته followed by the name.
     */
    private fun drawProductsHeaderAndFooter(
        textPaint: TextPaint,
        storeName: String,
        categoryName: String,
        todayDate: String,
        linePaint: Paint,
        canvas: Canvas,
        pageNum: Int
    ) {
        // 1. نوار رنگی بالای سربرگ
        val headerBarPaint = Paint().apply {
            color = Color.parseColor("#0F766E")
            isAntiAlias = true
        }
        canvas.drawRect(40f, 40f, 555f, 48f, headerBarPaint)

        // متن هدر با تراز دقیق RTL
        textPaint.color = Color.parseColor("#0F766E")
        textPaint.textSize = 14f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        drawRtlText(canvas, "فروشگاه: $storeName", 255f, 60f, 300, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#1E293B")
        textPaint.textSize = 11f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        val catReadable = if (categoryName == "همه") "همه محصولات" else "دسته $categoryName"
        drawRtlText(canvas, "لیست قیمت محصولات ($catReadable)", 255f, 82f, 300, textPaint, Layout.Alignment.ALIGN_NORMAL)

        textPaint.color = Color.parseColor("#64748B")
        textPaint.textSize = 10f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        drawRtlText(canvas, "تاریخ گزارش: $todayDate", 40f, 66f, 200, textPaint, Layout.Alignment.ALIGN_OPPOSITE)

        // 2. خط جداکننده زیر هدر
        linePaint.color = Color.parseColor("#E2E8F0")
        linePaint.strokeWidth = 1.5f
        canvas.drawLine(40f, 115f, 555f, 115f, linePaint)

        // 3. خط جداکننده بالای فوتر
        canvas.drawLine(40f, 792f, 555f, 792f, linePaint)

        textPaint.color = Color.parseColor("#94A3B8")
        textPaint.textSize = 9f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        val pageText = "صفحه ${JalaliHelper.convertToPersianDigits(pageNum.toString())}"
        drawRtlText(canvas, pageText, 247.5f, 804f, 100, textPaint, Layout.Alignment.ALIGN_CENTER)
        drawRtlText(canvas, "سامانه مدیریت فروشگاه", 40f, 804f, 200, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
    }

    /**
     * Draws the header for five columns, from right to left: number 520–555, name 270–515,
     * category 180–265, previous price 115–175 and new price 40–110. These positions match the row
     * drawing in generateProductsPdfReport.
     */
    private fun drawProductsTableHeader(
        linePaint: Paint,
        textPaint: TextPaint,
        canvas: Canvas,
        startY: Float
    ) {
        val headerBgPaint = Paint().apply {
            color = Color.parseColor("#F1F5F9")
            isAntiAlias = true
        }
        canvas.drawRect(40f, startY, 555f, startY + 28f, headerBgPaint)

        linePaint.color = Color.parseColor("#CBD5E1")
        linePaint.strokeWidth = 1f
        canvas.drawLine(40f, startY, 555f, startY, linePaint)
        canvas.drawLine(40f, startY + 28f, 555f, startY + 28f, linePaint)

        textPaint.color = Color.parseColor("#334155")
        textPaint.textSize = 10f
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

        // ------ تراز راست به چپ عناوین جدول قیمت‌ها ------
        drawRtlText(canvas, "ردیف", 520f, startY + 8f, 35, textPaint, Layout.Alignment.ALIGN_CENTER)
        drawRtlText(canvas, "نام محصول", 270f, startY + 8f, 245, textPaint, Layout.Alignment.ALIGN_NORMAL)
        drawRtlText(canvas, "دسته‌بندی", 180f, startY + 8f, 85, textPaint, Layout.Alignment.ALIGN_CENTER)
        drawRtlText(canvas, "قیمت قبلی", 115f, startY + 8f, 60, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
        drawRtlText(canvas, "قیمت جدید (تومان)", 40f, startY + 8f, 70, textPaint, Layout.Alignment.ALIGN_OPPOSITE)
    }
}
