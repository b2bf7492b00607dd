/*
 * Stand-in for androidx.camera.core (not served by Maven Central), a device API: a camera with a
 * zoom state and control, and the frame it hands to the analyser. No frames come from hardware here.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.lifecycle.LiveData

class ZoomState(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

class CameraInfo(val zoomState: LiveData<ZoomState>)

class CameraControl(private val info: CameraInfo) {
    fun setZoomRatio(ratio: Float) {
        val state = info.zoomState.value ?: return
        info.zoomState.postValue(ZoomState(ratio.coerceIn(state.minZoomRatio, state.maxZoomRatio), state.minZoomRatio, state.maxZoomRatio))
    }
}

class Camera(minZoom: Float = 1f, maxZoom: Float = 1f) {
    val cameraInfo = CameraInfo(LiveData(ZoomState(minZoom, minZoom, maxZoom)))
    val cameraControl = CameraControl(cameraInfo)
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy(private val bitmap: Bitmap, val imageInfo: ImageInfo = ImageInfo(0)) : AutoCloseable {
    val cropRect = Rect(0, 0, bitmap.width, bitmap.height)
    fun toBitmap() = bitmap
    override fun close() {}
}
