/*
 * Stand-in for androidx.camera.lifecycle (not served by Maven Central), a device API: the camera
 * provider that binds the back camera, zoom 1×–4×, with its use cases to a lifecycle owner. The
 * camera it returns sends no frames by itself (see Camera.push).
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) =
        Camera(1f, 4f, owner, useCases.filterIsInstance<ImageAnalysis>())

    private class Ready<T>(value: T) : FutureTask<T>({ value }), ListenableFuture<T> {
        init { run() }

        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    }

    companion object {
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Ready(ProcessCameraProvider())
    }
}
