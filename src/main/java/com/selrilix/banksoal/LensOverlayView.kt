/*
 * Draws a bitmap scaled to fit a padded area of the view and dims it. Over each OCR word it paints
 * a rounded box, highlights the words whose indices fall in the current selection, and marks the
 * selection's ends with two teardrop handles. setOcrData flattens ML Kit's blocks and lines into
 * one reading-ordered word list, so a selection is just an index range selStart..selEnd over that
 * list. Touch handling turns finger positions into word indices through the same bitmap-to-screen
 * matrix that onDraw rebuilds every frame, and handle hit-tests read handle points stored by the
 * last draw. Each touch-driven selection change is sent as joined text through onSelectionChanged.
 */
package com.selrilix.banksoal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.google.mlkit.vision.text.Text
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Overlay interaktif untuk memilih kata hasil OCR di atas gambar,
 * lengkap dengan handle awal/akhir seleksi.
 */
class LensOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Receives the selected words joined by single spaces, or an empty string from clearSelection.
     * It is not called when setOcrData receives text with no usable words.
     */
    var onSelectionChanged: ((String) -> Unit)? = null

    /**
     * index equals the word's position in words, so onDraw can compare w.index against the
     * selection range. rect is in bitmap pixel coordinates, and lineIndex is the rank of its line
     * after sorting.
     */
    data class WordItem(
        val index: Int,
        val text: String,
        val rect: RectF,
        val lineIndex: Int
    )

    private var bitmap: Bitmap? = null
    private val words = mutableListOf<WordItem>()

    /**
     * Indices into words, where -1 on either means no selection. While a free drag runs, the pair
     * is rewritten as min/max of anchor and current word; readers still take min/max defensively,
     * and ACTION_UP swaps any reversed pair.
     */
    private var selStart = -1
    private var selEnd = -1

    /**
     * Rebuilt by computeImageBounds on each onDraw, so touch mapping through mapWordRectToScreen
     * matches the screen only after a draw at the current view size.
     */
    private val imageMatrixDraw = Matrix()
    private val bitmapSrcRect = RectF()
    private val bitmapDstRect = RectF()

    /**
     * Modes 1 and 2 can also switch into each other mid-drag when one handle is pulled past the
     * other end.
     */
    private var activeDragMode = 0  // 0 = None, 1 = Dragging Start Handle, 2 = Dragging End Handle, 3 = Dragging Over Text
    /**
     * The word where a free drag began; the selection then spans from it to the current word in
     * either direction.
     */
    private var dragAnchorIndex = -1

    /**
     * Laid over the whole image area so the word boxes drawn afterwards stand out against the
     * photo.
     */
    private val dimPaint = Paint().apply {
        color = Color.argb(65, 0, 0, 0)
        style = Paint.Style.FILL
    }

    private val wordBoxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(42, 255, 255, 255)
        style = Paint.Style.FILL
    }
    private val wordBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(115, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    private val selectedFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(125, 59, 130, 246)  // Modern Soft Cobalt Blue
        style = Paint.Style.FILL
    }
    private val selectedBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(96, 165, 250)       // Vibrant Sky Blue
        style = Paint.Style.STROKE
        strokeWidth = 3.5f
    }

    // Painters untuk Handle Teardrop ala OS (Empuk, modern, warna Biru elegan)
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(37, 99, 235)       // Biru Modern Teduh
        style = Paint.Style.FILL
    }
    private val handleStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE                  // Garis Putih Premium
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    // Menyimpan posisi layar dari handle awal dan akhir
    private val startHandlePoint = PointF()
    /**
     * Filled in onDraw and read by ACTION_DOWN, so handle hit-tests use positions from the most
     * recent frame.
     */
    private val endHandlePoint = PointF()
    /**
     * Used only to size the touch target: 32 × 2.4 gives a 76.8 px circle around each handle
     * point.
     */
    private val handleRadius = 32f

    /**
     * Replaces image and words, then selects every word and notifies the listener with the full
     * text. Lines or elements without a bounding box, and elements whose trimmed text is empty,
     * are dropped.
     */
    fun setOcrData(bmp: Bitmap, visionText: Text) {
        data class RawLine(val cy: Float, val left: Float, val line: Text.Line)

        bitmap = bmp
        words.clear()
        selStart = -1
        selEnd = -1

        val rawLines = mutableListOf<RawLine>()
        for (block in visionText.textBlocks) {
            for (line in block.lines) {
                val box = line.boundingBox ?: continue
                rawLines.add(RawLine(box.exactCenterY(), box.left.toFloat(), line))
            }
        }
        // Urutkan baris dari atas ke bawah; baris yang hampir sejajar diurutkan dari kiri ke kanan
        // A row holds the lines whose centres lie within 18 px of its top line, so the order is transitive.
        rawLines.sortBy { it.cy }
        var rowStart = 0
        for (i in 1..rawLines.size) {
            if (i == rawLines.size || rawLines[i].cy - rawLines[rowStart].cy > 18f) {
                rawLines.subList(rowStart, i).sortBy { it.left }
                rowStart = i
            }
        }

        // Each line's rank after sorting becomes its lineIndex. Example: lines centred at y=100
        // (left 300) and y=110 (left 50) are within 18 px, so the left-edge order puts the second
        // one first.
        var globalIndex = 0
        for ((lineIndex, raw) in rawLines.withIndex()) {
            // Elements inside a line are re-sorted by left edge. One without a box sorts as 0 but
            // is skipped just below.
            val elements = raw.line.elements.sortedBy { it.boundingBox?.left ?: 0 }
            for (element in elements) {
                val box = element.boundingBox ?: continue
                val text = element.text.trim()
                if (text.isEmpty()) continue
                // globalIndex advances only for kept words, which keeps each WordItem.index equal
                // to its list position.
                words.add(WordItem(globalIndex, text, RectF(box), lineIndex))
                globalIndex++
            }
        }

        if (words.isNotEmpty()) {
            selStart = 0
            selEnd = words.lastIndex
            notifySelection()
        }
        invalidate()
    }

    /**
     * Selects everything and redraws, but does not call onSelectionChanged. It returns the joined
     * text, or "" when there are no words.
     */
    fun getAllDetectedText(): String {
        if (words.isEmpty()) return ""
        selStart = 0
        selEnd = words.lastIndex
        invalidate()
        return buildSelectedText()
    }

    /**
     * Notifies with "" every time, even when nothing was selected.
     */
    fun clearSelection() {
        selStart = -1
        selEnd = -1
        invalidate()
        onSelectionChanged?.invoke("")
    }

    /**
     * Orders and clamps the two indices, then joins the words in index order with one space
     * between neighbours. The final regex collapses every whitespace run, including runs inside a
     * word's own text, to a single space.
     */
    private fun buildSelectedText(): String {
        if (selStart < 0 || selEnd < 0 || words.isEmpty()) return ""
        // Example: selStart=7, selEnd=3 with 5 words gives start 3 and end 4.
        val start = min(selStart, selEnd).coerceIn(0, words.lastIndex)
        val end = max(selStart, selEnd).coerceIn(0, words.lastIndex)
        val sb = StringBuilder()
        for (i in start..end) {
            if (i > start) sb.append(" ")
            sb.append(words[i].text)
        }
        return sb.toString().replace(Regex("\\s+"), " ").trim()
    }

    private fun notifySelection() {
        onSelectionChanged?.invoke(buildSelectedText())
    }

    /**
     * Fits the bitmap inside the view minus 28 px on each side, keeping aspect ratio and centring
     * it. Example: view 1000×800 and bitmap 2000×1000 give content 944×744, scale min(0.472,
     * 0.744)=0.472, drawn size 944×472, left 28, top 164. Without a bitmap or size it returns
     * early and keeps the previous matrix.
     */
    private fun computeImageBounds() {
        val bmp = bitmap ?: return
        if (width <= 0 || height <= 0) return
        val padding = 28f
        // The 1 px floor keeps the scale positive when the view is smaller than the padding.
        val contentW = (width - padding * 2f).coerceAtLeast(1f)
        val contentH = (height - padding * 2f).coerceAtLeast(1f)
        val scale = min(contentW / bmp.width, contentH / bmp.height)
        val drawW = bmp.width * scale
        val drawH = bmp.height * scale
        val left = (width - drawW) / 2f
        val top = (height - drawH) / 2f
        bitmapSrcRect.set(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
        bitmapDstRect.set(left, top, left + drawW, top + drawH)
        imageMatrixDraw.setRectToRect(bitmapSrcRect, bitmapDstRect, Matrix.ScaleToFit.FILL)
    }

    /**
     * Maps a bitmap-space rect into view space, then grows it 5 px sideways and 4 px vertically.
     * Drawing and hit-testing share this padding.
     */
    private fun mapWordRectToScreen(src: RectF, dst: RectF) {
        imageMatrixDraw.mapRect(dst, src)
        dst.inset(-5f, -4f)
    }

    /**
     * Bounds are recomputed every frame, so size changes need no separate hook.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        computeImageBounds()
        canvas.drawBitmap(bmp, null, bitmapDstRect, null)
        canvas.drawRect(bitmapDstRect, dimPaint)

        val selStartIndex = if (selStart >= 0 && selEnd >= 0) min(selStart, selEnd) else -1
        val selEndIndex = if (selStart >= 0 && selEnd >= 0) max(selStart, selEnd) else -1
        val tmpRect = RectF()

        for (w in words) {
            mapWordRectToScreen(w.rect, tmpRect)
            val selected = selStartIndex != -1 && w.index in selStartIndex..selEndIndex
            if (selected) {
                canvas.drawRoundRect(tmpRect, 10f, 10f, selectedFillPaint)
                canvas.drawRoundRect(tmpRect, 10f, 10f, selectedBorderPaint)
            } else {
                canvas.drawRoundRect(tmpRect, 8f, 8f, wordBoxPaint)
                canvas.drawRoundRect(tmpRect, 8f, 8f, wordBorderPaint)
            }
        }

        // Gambar Teardrop Handles (Ala Android/iOS default select)
        if (selStartIndex != -1 && selEndIndex != -1 && selStartIndex < words.size && selEndIndex < words.size) {
            val startRect = RectF()
            val endRect = RectF()
            // The start handle anchors at the first selected word's left edge and the end handle
            // at the last word's right edge, each 14 px below its box. Out-of-range indices skip
            // handle drawing entirely.
            mapWordRectToScreen(words[selStartIndex].rect, startRect)
            mapWordRectToScreen(words[selEndIndex].rect, endRect)

            // Ancor Poin titik dasar handle di bawah teks
            startHandlePoint.set(startRect.left, startRect.bottom + 14f)
            endHandlePoint.set(endRect.right, endRect.bottom + 14f)

            drawTeardropHandle(canvas, startHandlePoint.x, startHandlePoint.y, isStart = true)
            drawTeardropHandle(canvas, endHandlePoint.x, endHandlePoint.y, isStart = false)
        }
    }

    /**
     * The canvas is moved to (x, y) and rotated clockwise 45° for the start handle or
     * counter-clockwise for the end. The tip at (0, -27) therefore leans up toward the word's
     * corner while the round body, radius 20, sits under the anchor point. save/restore keeps the
     * transform from leaking into later drawing.
     */
    private fun drawTeardropHandle(canvas: Canvas, x: Float, y: Float, isStart: Boolean) {
        canvas.save()
        canvas.translate(x, y)
        // Handle start diputar 45 derajat, handle end diputar -45 derajat
        canvas.rotate(if (isStart) 45f else -45f)
        
        val path = Path()
        val r = 20f // Radius lingkaran badan
        val h = 27f // Panjang tangkai

        // Gambar Lens Teardrop secara manual menggunakan Path Arc
        path.moveTo(0f, -h)
        // Tangkai dari atas ke arah lingkaran
        path.lineTo(17f, -7f)
        // Badan bulat: mulai dari -20 derajat, memutar 220 derajat searah jarum jam
        path.arcTo(RectF(-r, -r, r, r), -20f, 220f, false)
        path.close()

        canvas.drawPath(path, handlePaint)
        canvas.drawPath(path, handleStrokePaint)
        canvas.restore()
    }

    /**
     * Returns a word index, or -1 only when every word centre is more than 180 px away and no
     * earlier stage matched.
     */
    private fun findNearestWordIndex(x: Float, y: Float): Int {
        if (words.isEmpty()) return -1

        val screenRect = RectF()

        // 1. Cek apakah inti jari berada tepat di atas kata secara langsung
        for (w in words) {
            mapWordRectToScreen(w.rect, screenRect)
            // This adds to the 5/4 px padding, for 21 px sideways and 18 px vertically around the
            // glyph box. When padded boxes overlap, the first word in reading order wins.
            screenRect.inset(-16f, -14f)
            if (screenRect.contains(x, y)) return w.index
        }

        // 2. Cari baris terdekat berdasarkan sumbu Y (Vertikal)
        var closestLineIndex = -1
        var lowestVerticalDist = Float.MAX_VALUE
        for (w in words) {
            mapWordRectToScreen(w.rect, screenRect)
            // dy is 0 while the finger lies within a box's vertical span. Ties keep the earlier
            // word, so overlapping lines resolve to the one first in reading order.
            val dy = if (y < screenRect.top) screenRect.top - y else if (y > screenRect.bottom) y - screenRect.bottom else 0f
            if (dy < lowestVerticalDist) {
                lowestVerticalDist = dy
                closestLineIndex = w.lineIndex
            }
        }

        // 3. Snapping Horizontal: Jika jarak vertikal ke baris cukup dekat (toleransi 120px)
        if (closestLineIndex != -1 && lowestVerticalDist <= 120f) {
            // This stage only runs when the nearest line lies within 120 px above or below the
            // finger.
            var closestWord = -1
            var lowestHorizontalDist = Float.MAX_VALUE
            
            // Kita HANYA menghitung kata-kata HANYA di dalam baris yang terpilih secara vertikal tadi!
            for (w in words) {
                if (w.lineIndex == closestLineIndex) {
                    mapWordRectToScreen(w.rect, screenRect)
                    // Example: finger at x=500, words spanning 100–200 and 350–450 give dx 300 and
                    // 50, so the second word is chosen.
                    val dx = if (x < screenRect.left) screenRect.left - x else if (x > screenRect.right) x - screenRect.right else 0f
                    if (dx < lowestHorizontalDist) {
                        lowestHorizontalDist = dx
                        closestWord = w.index
                    }
                }
            }
            if (closestWord != -1) return closestWord
        }

        // 4. Fallback cadangan: Filter absolut murni dari jarak titik ruang (untuk area margin luar)
        var fallbackWord = -1
        var lowestAbsoluteDist = Float.MAX_VALUE
        for (w in words) {
            mapWordRectToScreen(w.rect, screenRect)
            val dx = x - screenRect.centerX()
            val dy = y - screenRect.centerY()
            val dist = hypot(dx, dy)
            if (dist < lowestAbsoluteDist) {
                lowestAbsoluteDist = dist
                fallbackWord = w.index
            }
        }
        return if (lowestAbsoluteDist <= 180f) fallbackWord else -1
    }

    /**
     * With no words, touches pass through. Otherwise the view claims the gesture and stops the
     * parent from intercepting until up or cancel.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (words.isEmpty()) return false
        parent?.requestDisallowInterceptTouchEvent(true)

        val x = event.x
        val y = event.y

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (selStart >= 0 && selEnd >= 0) {
                    // Tes sentuh tangkap Teardrop handles
                    val distToStart = hypot(x - startHandlePoint.x, y - startHandlePoint.y)
                    val distToEnd = hypot(x - endHandlePoint.x, y - endHandlePoint.y)
                    // If both handles are in range, the nearer one is taken, and the start handle
                    // wins a tie.
                    val touchThreshold = handleRadius * 2.4f
                    
                    if (distToStart <= touchThreshold && distToStart <= distToEnd) {
                        activeDragMode = 1  // Pegang Pawang Start
                        return true
                    } else if (distToEnd <= touchThreshold) {
                        activeDragMode = 2  // Pegang Pawang End
                        return true
                    }
                }

                // A touch away from both handles starts a fresh one-word selection. A miss leaves
                // the old selection and sets mode 0, so later moves change nothing.
                val index = findNearestWordIndex(x, y)
                if (index == -1) {
                    activeDragMode = 0
                } else {
                    activeDragMode = 3
                    dragAnchorIndex = index
                    selStart = index
                    selEnd = index
                    invalidate()
                    notifySelection()
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves that land on no word keep the current selection unchanged.
                val index = findNearestWordIndex(x, y)
                if (index == -1) return true

                when (activeDragMode) {
                    // When the start handle is dragged past the end, the old end becomes the start
                    // and dragging continues as the end handle, which keeps selStart <= selEnd.
                    // Example: selection 2..5 with start dragged to 7 becomes 5..7 in mode 2.
                    1 -> {
                        // Drag Pawang Start
                        if (index <= selEnd) {
                            selStart = index
                        } else {
                            selStart = selEnd
                            selEnd = index
                            activeDragMode = 2 // Sambung pawang ujung
                        }
                        invalidate()
                        notifySelection()
                    }
                    2 -> {
                        // Drag Pawang End
                        if (index >= selStart) {
                            selEnd = index
                        } else {
                            selEnd = selStart
                            selStart = index
                            activeDragMode = 1 // Sambung pawang start
                        }
                        invalidate()
                        notifySelection()
                    }
                    3 -> {
                        // Mode tarik jari bebas bawaan
                        if (dragAnchorIndex != -1) {
                            selStart = min(dragAnchorIndex, index)
                            selEnd = max(dragAnchorIndex, index)
                            invalidate()
                            notifySelection()
                        }
                    }
                }
                return true
            }
            // Restores selStart <= selEnd for later readers and releases the parent. It notifies
            // even when nothing changed.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                if (selStart > selEnd) {
                    val tmp = selStart
                    selStart = selEnd
                    selEnd = tmp
                }
                activeDragMode = 0
                invalidate()
                notifySelection()
                return true
            }
        }
        // Reached only for other actions, such as extra pointers going down or up.
        return super.onTouchEvent(event)
    }
}
