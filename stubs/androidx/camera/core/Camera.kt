/*
 * Stand-in for androidx.camera.core (not served by Maven Central), a device API: a camera with a
 * zoom range, state and control, the selector, the analysis use case and the frame it hands to the
 * analyser. The device sends no frames by itself: a caller playing it pushes one through Camera.push.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import java.util.concurrent.Executor

class ZoomState(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

class CameraInfo(val zoomState: LiveData<ZoomState>)

class CameraControl(private val info: CameraInfo) {
    fun setZoomRatio(ratio: Float) {
        val state = info.zoomState.value ?: return
        info.zoomState.postValue(ZoomState(ratio.coerceIn(state.minZoomRatio, state.maxZoomRatio), state.minZoomRatio, state.maxZoomRatio))
    }
}

class Camera(minZoom: Float, maxZoom: Float, private val owner: LifecycleOwner, private val analyses: List<ImageAnalysis>) {
    val cameraInfo = CameraInfo(LiveData(ZoomState(minZoom, minZoom, maxZoom)))
    val cameraControl = CameraControl(cameraInfo)

    /** Hands one frame to the bound analysers, while the owner's lifecycle is started. */
    fun push(frame: ImageProxy) {
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) analyses.forEach { it.deliver(frame) }
    }
}

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class ImageAnalysis private constructor() : UseCase() {
    /** Until an analyser is set, a delivered frame is only closed. */
    private var analyze: (ImageProxy) -> Unit = ImageProxy::close

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        analyze = { frame -> executor.execute { analyzer.analyze(frame) } }
    }

    internal fun deliver(frame: ImageProxy) = analyze(frame)

    class Builder {
        fun build() = ImageAnalysis()
    }
}

class ImageInfo(val rotationDegrees: Int)

open class ImageProxy(private val bitmap: Bitmap, val imageInfo: ImageInfo = ImageInfo(0)) : AutoCloseable {
    val cropRect = Rect(0, 0, bitmap.width, bitmap.height)
    fun toBitmap() = bitmap
    override fun close() {}
}
