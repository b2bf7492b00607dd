/*
 * OCR backend contract: initialize, turn a Region of a camera frame into an Observation or null,
 * then close.
 */
package ru.synelia.ocr

import androidx.camera.core.ImageProxy
import java.io.IOException
import ru.synelia.core.Observation
import ru.synelia.core.Region

interface OcrEngine : AutoCloseable {
    fun initialize()

    @Throws(IOException::class)
    fun recognize(image: ImageProxy, region: Region): Observation?
}
