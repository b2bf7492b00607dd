/*
 * Wraps a native OCR instance addressed by an opaque handle, running library loading, creation,
 * reading, statistics and destruction on NativeOcrWorker's thread, so handle is only touched
 * there. initialize must come before recognize or statistics; close may be called repeatedly.
 */
package ru.synelia.ocr

import android.content.res.AssetManager
import android.graphics.Bitmap

class PaddleNative : AutoCloseable {
    private var handle: Long = 0

    init {
        NativeOcrWorker.call { System.loadLibrary("synelia_paddle") }
    }

    fun initialize(assets: AssetManager, adapted: Boolean = false) = NativeOcrWorker.call {
        // A second initialize fails rather than overwriting the existing native instance.
        check(handle == 0L)
        handle = create(assets, adapted)
        check(handle != 0L)
    }

    fun recognize(bitmap: Bitmap): List<PaddleLine> = NativeOcrWorker.call {
        check(handle != 0L)
        read(handle, bitmap).toList()
    }

    fun statistics(): LongArray = NativeOcrWorker.call {
        check(handle != 0L)
        readStatistics(handle)
    }

    override fun close() = NativeOcrWorker.call {
        if (handle != 0L) destroy(handle)
        handle = 0
    }

    private external fun create(assets: AssetManager, adapted: Boolean): Long
    private external fun read(handle: Long, bitmap: Bitmap): Array<PaddleLine>
    private external fun readStatistics(handle: Long): LongArray
    private external fun destroy(handle: Long)
}
