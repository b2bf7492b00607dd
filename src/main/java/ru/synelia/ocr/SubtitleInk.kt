/*
 * Decides whether a line's box holds pink-tinted glyphs by thresholding pixels, flood-filling pink
 * pixels into 8-connected components, and keeping components whose size and shape fit the line's
 * text height and whose pixels mostly border darker ink.
 */
package ru.synelia.ocr

import android.graphics.Bitmap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Detects pink glyphs in a line: it needs at least two glyph-sized pink components whose pixels
 * mostly sit next to clearly darker ink, and enough such pixels relative to the bright area.
 */
object SubtitleInk {
    fun hasPinkGlyphs(bitmap: Bitmap, line: PaddleLine): Boolean {
        // Box edges are rounded outward and clamped, so the crop lies inside the bitmap and is at
        // least 1x1.
        val left = floor(line.left).toInt().coerceIn(0, bitmap.width - 1)
        val top = floor(line.top).toInt().coerceIn(0, bitmap.height - 1)
        val right = ceil(line.right).toInt().coerceIn(left + 1, bitmap.width)
        val bottom = ceil(line.bottom).toInt().coerceIn(top + 1, bitmap.height)
        val width = right - left
        val height = bottom - top
        // Kept at least 4 so the area and radius thresholds stay positive, and otherwise capped at
        // the crop height; for example, textHeight 30 in a 20-pixel crop becomes 20.
        val textHeight = line.textHeight.coerceIn(4f, height.toFloat().coerceAtLeast(4f))
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, left, top, width, height)
        val pink = BooleanArray(pixels.size)
        var pinkCount = 0
        var brightCount = 0
        for (index in pixels.indices) {
            val color = pixels[index]
            val r = color shr 16 and 0xFF
            val g = color shr 8 and 0xFF
            val b = color and 0xFF
            // Example: (240,180,230) is pink, since min(240,230)-180=50; white (255,255,255) is
            // not, because its difference is 0.
            pink[index] = r >= 220 && b >= 205 && min(r, b) - g >= 12
            if (minOf(r, g, b) >= 190) brightCount++
            if (pink[index]) pinkCount++
        }
        // Too few pink pixels, or pink covering over 28% of the crop, rules the line out early.
        if (pinkCount < 4 || pinkCount > pixels.size * 0.28f) return false

        val visited = BooleanArray(pixels.size)
        // An explicit stack sized to the crop is enough, since each pixel is marked visited before
        // it is pushed and so is pushed at most once.
        val stack = IntArray(pixels.size)
        // For example, textHeight 20 gives round(2.8)=3, a 7x7 window.
        val edgeRadius = (textHeight * 0.14f).roundToInt().coerceIn(1, 4)
        var credibleGlyphs = 0
        var credibleGlyphPixels = 0
        for (seed in pixels.indices) {
            if (!pink[seed] || visited[seed]) continue
            var stackSize = 0
            stack[stackSize++] = seed
            visited[seed] = true
            var componentPixels = 0
            var componentMinX = width
            var componentMaxX = 0
            var componentMinY = height
            var componentMaxY = 0
            var darkTransitionPixels = 0
            while (stackSize > 0) {
                val current = stack[--stackSize]
                val x = current % width
                val y = current / width
                componentPixels++
                componentMinX = min(componentMinX, x)
                componentMaxX = max(componentMaxX, x)
                componentMinY = min(componentMinY, y)
                componentMaxY = max(componentMaxY, y)

                // The 3:6:1 weights are summed and later divided by 10 to stay in the 0-255 range;
                // white gives 2550/10=255.
                val luminance = (pixels[current] shr 16 and 0xFF) * 3 +
                    (pixels[current] shr 8 and 0xFF) * 6 +
                    (pixels[current] and 0xFF)
                var localMinimum = 255
                for (dy in -edgeRadius..edgeRadius) {
                    for (dx in -edgeRadius..edgeRadius) {
                        val nx = x + dx
                        val ny = y + dy
                        if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue
                        val neighbor = pixels[ny * width + nx]
                        val neighborLuminance = (neighbor shr 16 and 0xFF) * 3 +
                            (neighbor shr 8 and 0xFF) * 6 +
                            (neighbor and 0xFF)
                        localMinimum = min(localMinimum, neighborLuminance / 10)
                    }
                }
                // A pixel counts as an edge when something in its window is at least 50 luminance
                // levels darker.
                if (luminance / 10 - localMinimum >= 50) darkTransitionPixels++

                for (dy in -1..1) for (dx in -1..1) {
                    val nx = x + dx
                    val ny = y + dy
                    if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue
                    val neighbor = ny * width + nx
                    if (!pink[neighbor] || visited[neighbor]) continue
                    visited[neighbor] = true
                    stack[stackSize++] = neighbor
                }
            }

            val glyphWidth = componentMaxX - componentMinX + 1
            val glyphHeight = componentMaxY - componentMinY + 1
            // With textHeight 20, a component needs 3.2 to 320 pixels, a height of 4 to 21, a
            // width of at most 36, and at least 30% edge pixels.
            val minimumArea = max(3f, textHeight * textHeight * 0.008f)
            val maximumArea = textHeight * textHeight * 0.80f
            val accepted = componentPixels >= minimumArea &&
                componentPixels <= maximumArea &&
                glyphHeight >= max(2f, textHeight * 0.20f) &&
                glyphHeight <= textHeight * 1.05f &&
                glyphWidth <= textHeight * 1.80f &&
                darkTransitionPixels >= componentPixels * 0.30f
            if (accepted) {
                credibleGlyphs++
                credibleGlyphPixels += componentPixels
            }
        }
        // Needs two accepted glyphs whose pixels total at least 6 and at least 5% of the
        // near-white pixels; for example, 400 bright pixels require 20.
        return credibleGlyphs >= 2 && credibleGlyphPixels >= max(6f, brightCount * 0.05f)
    }
}
