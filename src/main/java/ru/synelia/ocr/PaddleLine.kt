/*
 * One recognized text line: its text, confidence scores, bounding-box edges and text height.
 */
package ru.synelia.ocr

data class PaddleLine(
    val text: String,
    val confidence: Float,
    val minimumConfidence: Float,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val textHeight: Float,
)
