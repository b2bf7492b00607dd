/*
 * Runs on-device text recognition on one region of a camera frame and turns the detected words
 * into an Observation. recognize uses prepareFrame to cut the frame to its crop rectangle, rotate
 * it upright and cut out the normalized region. recognizeRoi then sends an ARGB_8888 bitmap to the
 * native engine and drops weak short noise. It can also drop edge-clipped fragments and pink
 * interface rows, then groups words into rows and scores confidence weighted by character count.
 * initialize must succeed before recognition or statistics, which otherwise fail in checkNotNull,
 * and close releases the native engine.
 */
package ru.synelia.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import ru.synelia.core.CaptionLayout
import ru.synelia.core.DialogueParser
import ru.synelia.core.Observation
import ru.synelia.core.Region

/**
 * A non-null forcedGameModel or forcedIgnorePink is used instead of the value read from
 * OcrPreferences.
 */
class LocalOcrEngine(
    private val context: Context,
    private val forcedGameModel: Boolean? = null,
    private val forcedIgnorePink: Boolean? = null,
) : OcrEngine {
    /**
     * Assigned only after native initialization succeeds, and cleared again by close.
     */
    private var nativeEngine: PaddleNative? = null
    /**
     * This and the following fields describe the latest recognizeRoi call only, and each call
     * overwrites them.
     */
    internal var lastRegions: List<PaddleLine> = emptyList()
        private set
    internal var lastInputWidth = 0; private set
    internal var lastInputHeight = 0; private set
    internal var lastFilterInfo = ""; private set
    internal var lastIgnoredObjectives = 0; private set

    override fun initialize() {
        initializeForModel(forcedGameModel ?: OcrPreferences(context).adapted)
    }

    /**
     * If native initialization throws, the new engine is closed and the error is rethrown, so
     * nativeEngine is not assigned a half-initialized engine.
     */
    internal fun initializeForModel(adapted: Boolean) {
        val engine = PaddleNative()
        try {
            engine.initialize(context.assets, adapted)
            nativeEngine = engine
        } catch (error: Throwable) {
            engine.close()
            throw error
        }
    }

    @Throws(IOException::class)
    override fun recognize(image: ImageProxy, region: Region): Observation {
        // prepareFrame recycles this source when it makes a new bitmap, and the finally block
        // always recycles the prepared frame.
        val source = image.toBitmap()
        val frame = prepareFrame(source, image.cropRect, image.imageInfo.rotationDegrees, region)
        return try {
            recognizeRoi(frame)
        } finally {
            frame.recycle()
        }
    }

    @Throws(IOException::class)
    internal fun recognizeBitmap(bitmap: Bitmap): Observation = recognizeRoi(bitmap)

    @Throws(IOException::class)
    internal fun recognizeRoi(roi: Bitmap): Observation {
        lastInputWidth = roi.width
        lastInputHeight = roi.height
        // Only a converted copy is recycled after the native call, so the caller's bitmap stays
        // usable.
        val argb = if (roi.config == Bitmap.Config.ARGB_8888) {
            roi
        } else {
            roi.copy(Bitmap.Config.ARGB_8888, false)
        }
        val rawRegions = try {
            checkNotNull(nativeEngine).recognize(argb).filter { it.text.isNotBlank() }
        } finally {
            if (argb != roi) argb.recycle()
        }
        lastRegions = rawRegions
        // The diagnostics are reset before the empty-result return so no stale counts from an
        // earlier call remain.
        lastIgnoredObjectives = 0
        lastFilterInfo = ""
        if (rawRegions.isEmpty()) return Observation.Empty

        // This range covers the basic Cyrillic letters but not ё and Ё, which are therefore
        // checked separately.
        val cyrillic = '\u0410'..'\u044F'
        val confidentWords = rawRegions.filter {
            it.confidence >= 0.85f && it.text.count { character -> character in cyrillic || character == 'ё' || character == 'Ё' } >= 2
        }
        // The median height of confident words with at least two Cyrillic letters; with four
        // heights index 2 is taken. With none, baseHeight is null and the noise filter is skipped.
        val heights = confidentWords.map { it.textHeight }.sorted()
        val baseHeight = heights.getOrNull(heights.size / 2)
        val regions = if (baseHeight == null) {
            rawRegions
        } else {
            // A line is dropped only if all conditions hold. For example, with baseHeight 20, "ab"
            // at confidence 0.6 and height 14 is dropped, but at height 15 it stays because 15 is
            // not below 15.
            rawRegions.filterNot { line ->
                val alphabetic = line.text.filter { it.isLetter() }
                val weakShort = alphabetic.length == 1 ||
                    (alphabetic.length in 2..4 && alphabetic.all { it in 'a'..'z' || it in 'A'..'Z' })
                line.confidence < 0.72f && line.text.none { it.isDigit() } && weakShort &&
                    line.textHeight < baseHeight * 0.75f
            }
        }

        val ignorePinkObjectives = forcedIgnorePink ?: OcrPreferences(context).ignorePinkObjectives
        // Сначала структура, потом цвет.
        val afterEdge = if (ignorePinkObjectives) {
            regions.filterNot { line ->
                CaptionLayout.clippedSideFragment(
                    line.text, line.left, line.right,
                    line.textHeight, roi.width,
                )
            }
        } else {
            regions
        }
        // This count and the noise count derived from regions feed lastFilterInfo.
        val removedEdge = regions.size - afterEdge.size

        // Собираем слова в строки по вертикальному центру.
        val resultRows = afterEdge.sortedBy { (it.top + it.bottom) / 2f }.fold(mutableListOf<MutableList<PaddleLine>>()) { rows, region ->
            val center = (region.top + region.bottom) / 2f
            val row = rows.firstOrNull { candidate ->
                val anchor = candidate.first()
                val anchorCenter = (anchor.top + anchor.bottom) / 2f
                abs(center - anchorCenter) < max(anchor.textHeight, region.textHeight) * 0.55f
            }
            if (row == null) rows += mutableListOf(region) else row += region
            rows
        }
        val interfaceRows = if (ignorePinkObjectives) {
            // Строка считается розовой, если розовые глифы есть хотя бы в одном её слове.
            val rows = resultRows.map { line ->
                CaptionLayout.Row(
                    text = line.sortedBy { it.left }.joinToString(" ") { it.text },
                    top = line.minOf { it.top },
                    bottom = line.maxOf { it.bottom },
                    pink = line.any { SubtitleInk.hasPinkGlyphs(roi, it) },
                )
            }
            // select returns indices into resultRows, which are mapped back to the word lists.
            CaptionLayout.select(rows).map { resultRows[it] }
        } else {
            resultRows
        }
        val ignoredPinkRows = resultRows.size - interfaceRows.size
        lastIgnoredObjectives = ignoredPinkRows + removedEdge
        lastFilterInfo = "край=$removedEdge интерфейс=$ignoredPinkRows мелкий_шум=${rawRegions.size - regions.size}"
        if (interfaceRows.isEmpty()) return Observation.Empty
        val words = interfaceRows.flatten()
        val text = interfaceRows.joinToString("\n") { line ->
            line.sortedBy { it.left }.joinToString(" ") { it.text.trim() }
        }.trim()
        // Words without letters or digits add nothing to the confidence, and if every word is like
        // that the result is Empty.
        val scoredWords = words.filter { word ->
            word.text.any { it.isLetterOrDigit() }
        }
        if (scoredWords.isEmpty()) return Observation.Empty

        // Example: "Привет" at 0.9 and "да" at 0.7 give (5.4 + 1.4) / 8 = 0.85, or 85%. The result
        // is still unreliable because 0.7 is below 0.72.
        val charactersCount = scoredWords.sumOf { word -> word.text.count { it.isLetterOrDigit() } }.coerceAtLeast(1)
        val weightedConfidence = scoredWords.sumOf { word ->
            (word.confidence * word.text.count { it.isLetterOrDigit() }).toDouble()
        }
        val confidence = weightedConfidence.toFloat() / charactersCount
        val confidencePercent = (confidence * 100).roundToInt().coerceIn(0, 100)
        val reliable = confidence >= 0.85f &&
            scoredWords.none { it.confidence < 0.72f }

        // Only reliable text is parsed, and the parse result is preferred over the first block.
        // Without either, the result is Uncertain.
        return if (reliable) {
            val strictDialogues = DialogueParser.blocks(text)
            val strictDialogue = DialogueParser.parse(text) ?: strictDialogues.firstOrNull()
            if (strictDialogue != null) {
                Observation.Text(strictDialogue, confidencePercent, strictDialogues)
            } else {
                Observation.Uncertain(text, confidencePercent)
            }
        } else {
            Observation.Uncertain(text, confidencePercent)
        }
    }

    /**
     * Region values are fractions of the rotated size. The clamps keep the cut at least 1×1: for
     * width 1000, left 0.1 and right 0.9 give pixels 100 to 900. Bitmaps are recycled only when a
     * new one replaces them.
     */
    internal fun prepareFrame(full: Bitmap, crop: Rect, rotationDegrees: Int, region: Region): Bitmap {
        val cropped = Bitmap.createBitmap(full, crop.left, crop.top, crop.width(), crop.height())
        if (cropped !== full) full.recycle()
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        val rotated = Bitmap.createBitmap(cropped, 0, 0, cropped.width, cropped.height, matrix, true)
        if (rotated !== cropped) cropped.recycle()
        val left = (region.left * rotated.width).roundToInt().coerceIn(0, rotated.width - 2)
        val top = (region.top * rotated.height).roundToInt().coerceIn(0, rotated.height - 2)
        val right = (region.right * rotated.width).roundToInt().coerceIn(left + 1, rotated.width)
        val bottom = (region.bottom * rotated.height).roundToInt().coerceIn(top + 1, rotated.height)
        val result = Bitmap.createBitmap(rotated, left, top, right - left, bottom - top)
        if (result !== rotated) rotated.recycle()
        return result
    }

    /**
     * lastRegions is cleared along with the engine, while the other diagnostics keep their last
     * values.
     */
    override fun close() {
        nativeEngine?.close()
        nativeEngine = null
        lastRegions = emptyList()
    }

    /**
     * This fails in checkNotNull unless initialization has succeeded and close has not been
     * called.
     */
    internal fun statistics(): LongArray = checkNotNull(nativeEngine).statistics()
}
