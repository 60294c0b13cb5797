/*
 * Robolectric tests, with native graphics, drive a LensOverlayView by loading recognised text
 * through setOcrData, drawing it into a 1000×800 bitmap and dispatching MotionEvents. Every text
 * passed to onSelectionChanged is appended to seen, so assertions read the order and number of
 * notifications. The helpers build lines whose box spans their elements, send taps and drags, and
 * read the current selection with an extra ACTION_UP. Where a test drags a handle, a render comes
 * first, as in showTwoLines.
 */
package com.selrilix.banksoal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import com.google.mlkit.vision.text.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The view is 1000×800 and the photo 944×744, so the photo fills the 28 px padding at scale 1 and
 * a bitmap point (x, y) lies on screen at (x + 28, y + 28).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LensOverlayViewTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with a fresh view,
     * photo and seen list.
     */
    private val view = LensOverlayView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 1000, 800) }
    private val seen = mutableListOf<String>()
    /**
     * A solid red photo makes the drawn colours predictable: wherever no box or handle is drawn,
     * the dim layer turns it to about (190, 0, 0).
     */
    private val photo = Bitmap.createBitmap(944, 744, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    private fun word(text: String, left: Int, top: Int, right: Int, bottom: Int) =
        Text.Element(text, Rect(left, top, right, bottom))

    /**
     * The box runs from the smallest left to the largest right and takes its top and bottom from
     * the first element, so bar (250..330) and foo (100..180) give Rect(100, 300, 330, 340); at
     * least one element is required.
     */
    private fun line(vararg elements: Text.Element) =
        Text.Line(Rect(elements.minOf { it.boundingBox!!.left }, elements[0].boundingBox!!.top,
            elements.maxOf { it.boundingBox!!.right }, elements[0].boundingBox!!.bottom), elements.toList())

    /** Drawn once, as a host shows it before any touch. Screen centres: Hello (178, 148), world (328, 148), foo (168, 348), bar (318, 348). */
    private fun showTwoLines() {
        // The listener is set before setOcrData so that the select-all notification sent on
        // loading is captured.
        view.onSelectionChanged = { seen += it }
        // Blocks and elements come out of reading order on purpose.
        view.setOcrData(photo, Text(listOf(
            Text.TextBlock(listOf(line(word("bar", 250, 300, 330, 340), word("foo", 100, 300, 180, 340)))),
            Text.TextBlock(listOf(line(word("Hello", 100, 100, 200, 140), word("world", 250, 100, 350, 140))))
        )))
        render()
    }

    /**
     * The return value is whether the view consumed the event; with no words, the view returns
     * false for ACTION_DOWN.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun drag(fromX: Float, fromY: Float, vararg to: Pair<Float, Float>) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY)
        for ((x, y) in to) touch(MotionEvent.ACTION_MOVE, x, y)
        // With no targets, the up lands on the down point, so drag(x, y) is a plain tap.
        val (upX, upY) = to.lastOrNull() ?: (fromX to fromY)
        touch(MotionEvent.ACTION_UP, upX, upY)
    }

    /** An ACTION_UP reports the current selection, so it shows what a call left selected. */
    private fun selection(): String {
        touch(MotionEvent.ACTION_UP, 0f, 0f)
        return seen.last()
    }

    /**
     * Each call draws into a new transparent bitmap, so any pixel the view leaves unpainted reads
     * as 0.
     */
    private fun render() = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    private fun assertColor(expected: Int, actual: Int) {
        // Each ARGB channel may differ by 3, which allows for rounding when layers are blended.
        for (shift in intArrayOf(24, 16, 8, 0)) {
            val e = expected shr shift and 0xff
            val a = actual shr shift and 0xff
            assertTrue("expected #%08x, got #%08x".format(expected, actual), Math.abs(e - a) <= 3)
        }
    }

    @Test
    fun setOcrDataSelectsAllWordsInReadingOrder() {
        showTwoLines()
        assertEquals(listOf("Hello world foo bar"), seen)
    }

    @Test
    fun linesWithCentresWithin18PxAreOrderedByLeftEdge() {
        view.onSelectionChanged = { seen += it }
        view.setOcrData(photo, Text(listOf(Text.TextBlock(listOf(
            line(word("below", 0, 200, 100, 220)),
            line(word("right", 300, 90, 400, 110)),
            line(word("left", 50, 100, 150, 120))
        )))))
        // The centres are below 210, right 100 and left 110; right and left are 10 px apart and
        // share a row, which is sorted by left edge (50 before 300).
        assertEquals(listOf("left right below"), seen)

        // Centres 10 px apart step by step but 20 px apart end to end: a row spans at most 18 px from its top line.
        view.setOcrData(photo, Text(listOf(Text.TextBlock(listOf(
            line(word("a", 200, 0, 300, 20)),
            line(word("b", 100, 10, 200, 30)),
            line(word("c", 0, 20, 100, 40))
        )))))
        // The centres are a 10, b 20 and c 30; c is 20 px from a, so it starts a new row, and b
        // (left 100) precedes a (left 200).
        assertEquals("b a c", seen.last())
    }

    @Test
    fun linesAndWordsWithoutBoxOrTextAreDropped() {
        view.onSelectionChanged = { seen += it }
        view.setOcrData(photo, Text(listOf(Text.TextBlock(listOf(
            Text.Line(null, listOf(word("ghost", 10, 10, 50, 30))),
            line(word("  kept ", 100, 10, 150, 30), word("   ", 160, 10, 200, 30)),
            Text.Line(Rect(10, 60, 200, 80), listOf(Text.Element("nobox", null)))
        )))))
        // The dropped cases are a line with no box, a blank word, and an element with no box; the
        // text of the word that is kept is trimmed.
        assertEquals(listOf("kept"), seen)
    }

    @Test
    fun withNoWordsNothingIsNotifiedSelectedOrTouched() {
        view.onSelectionChanged = { seen += it }
        view.setOcrData(photo, Text(listOf(Text.TextBlock(listOf(line(word(" ", 10, 10, 50, 30)))))))
        assertEquals("", view.getAllDetectedText())
        assertFalse(touch(MotionEvent.ACTION_DOWN, 30f, 30f))
        assertEquals(emptyList<String>(), seen)
    }

    @Test
    fun getAllDetectedTextSelectsAllWithoutNotifying() {
        showTwoLines()
        view.clearSelection()
        seen.clear()
        // getAllDetectedText selects every word, but unlike setOcrData it sends no notification;
        // the read at 127 shows that the selection changed.
        assertEquals("Hello world foo bar", view.getAllDetectedText())
        assertEquals(emptyList<String>(), seen)
        assertEquals("Hello world foo bar", selection())
    }

    @Test
    fun clearSelectionNotifiesEmptyText() {
        showTwoLines()
        view.clearSelection()
        assertEquals("", seen.last())
        assertEquals("", selection())
    }

    @Test
    fun drawShowsDimmedPhotoSelectedBoxesAndHandles() {
        showTwoLines()
        val screen = render()
        assertEquals(0, screen.getPixel(10, 10))                              // padding stays clear
        // Screen (600, 600) is bitmap (572, 572), which no word covers.
        assertColor(Color.rgb(190, 0, 0), screen.getPixel(600, 600))          // photo under the dim layer
        // Hello spans 100..200 by 100..140 in the bitmap, so its centre (150, 120) maps to (178,
        // 148) on screen.
        assertColor(Color.rgb(126, 64, 121), screen.getPixel(178, 148))       // selected "Hello"
        // The probes lie 18 px below the box bottoms (168 and 368), 5 px outside the left edge of
        // Hello (128) and the right edge of bar (358).
        assertColor(Color.rgb(37, 99, 235), screen.getPixel(123, 186))        // start handle below "Hello"
        assertColor(Color.rgb(37, 99, 235), screen.getPixel(363, 386))        // end handle below "bar"
    }

    @Test
    fun drawMarksUnselectedWordsAndMovesHandlesWithTheSelection() {
        showTwoLines()
        drag(328f, 148f)
        val screen = render()
        assertColor(Color.rgb(201, 42, 42), screen.getPixel(178, 148))        // unselected "Hello"
        assertColor(Color.rgb(126, 64, 121), screen.getPixel(328, 148))       // selected "world"
        assertColor(Color.rgb(190, 0, 0), screen.getPixel(123, 186))          // no handle under "Hello"
        // world spans 278..378 on screen, so these probes lie 5 px outside each edge.
        assertColor(Color.rgb(37, 99, 235), screen.getPixel(273, 186))        // handles under "world"
        assertColor(Color.rgb(37, 99, 235), screen.getPixel(383, 186))
    }

    @Test
    fun tapAndDragSelectFromFirstWordToCurrentWord() {
        showTwoLines()
        touch(MotionEvent.ACTION_DOWN, 328f, 148f)
        touch(MotionEvent.ACTION_MOVE, 318f, 348f)
        touch(MotionEvent.ACTION_MOVE, 178f, 148f)
        // drop(1) skips the select-all. Dragging back to Hello still reports the words in reading
        // order, so a selection made backwards reads "Hello world".
        assertEquals(listOf("world", "world foo bar", "Hello world"), seen.drop(1))
    }

    @Test
    fun touchSnapsToNearestLineThenNearestCentreAndAMissKeepsSelection() {
        showTwoLines()
        drag(900f, 190f)                                  // below and beside line 1: its nearest word
        assertEquals("world", seen.last())
        drag(168f, 510f)                                  // 138 px below line 2, 162 px from "foo"
        assertEquals("foo", seen.last())
        seen.clear()
        drag(168f, 560f, 900f to 560f)                    // 192 px from every centre
        // Only the up's report arrives, so the missed down and move sent nothing and foo stays
        // selected.
        assertEquals(listOf("foo"), seen)
    }

    @Test
    fun draggingTheStartHandleMovesTheSelectionStart() {
        showTwoLines()
        drag(123f, 186f, 168f to 348f)
        assertEquals(listOf("foo bar", "foo bar"), seen.drop(1))
    }

    @Test
    fun handleDraggedPastTheOtherSwapsEndsAndStartWinsATie() {
        showTwoLines()
        // After this the selection is world..foo, and the render places the start handle at (273,
        // 186) under world.
        drag(328f, 148f, 168f to 348f)                    // "world foo"
        render()
        seen.clear()
        drag(273f, 186f, 318f to 348f, 178f to 148f)      // start handle past the end, then back
        // On bar the start has passed the end (foo), so the ends swap to foo..bar; on Hello the
        // selection becomes Hello..foo.
        assertEquals(listOf("foo bar", "Hello world foo", "Hello world foo"), seen)

        view.setOcrData(photo, Text(listOf(Text.TextBlock(listOf(line(word("a", 100, 100, 140, 140), word("b", 150, 100, 190, 140)))))))
        render()
        // The edges of a (right edge 168) and b (left edge 178) are both 5 px from x 173, and the
        // start handle is taken; moving it onto b, past a, leaves only b.
        drag(173f, 186f, 198f to 148f)                    // equally near both handles, then onto "b"
        assertEquals("b", seen.last())
    }
}
