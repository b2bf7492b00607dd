/*
 * Copies each zoom state's range into the activity, records the current ratio in CameraJournal,
 * then refreshes the zoom controls.
 */
package ru.synelia

import androidx.camera.core.Camera
import androidx.camera.core.ZoomState

import ru.synelia.speech.CameraJournal

internal class ZoomStateListener(private val activity: MainActivity, private val bound: Camera) : (ZoomState) -> Unit {
    override fun invoke(state: ZoomState) {
        // Skips states coming from a camera that is no longer bound.
        if (activity.camera === bound) {
            activity.minZoom = state.minZoomRatio
            activity.maxZoom = state.maxZoomRatio
            CameraJournal.zoomRatio = state.zoomRatio
            activity.refreshZoomControls()
        }
    }
}
