/*
 * Stand-in for ML Kit's recognised text (com.google.mlkit.vision.text.Text), which no registry here
 * serves. It holds only what LensOverlayView reads: blocks, their lines, each line's box and
 * elements, and each element's text and box. A host builds it from its own OCR result.
 */
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val boundingBox: Rect?, val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?)
}
