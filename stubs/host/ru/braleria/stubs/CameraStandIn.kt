/*
 * Stand-in for the camera device under Robolectric, where CameraX finds no camera: binding succeeds
 * and each ImageCapture.takePicture writes the next image, in name order, from the folder that the
 * system property camera.frames names; when the folder runs out, the shot reports an error. The
 * shadows are registered in src/test/resources/robolectric.properties; FrameCapture runs unchanged.
 */
package ru.braleria.stubs

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object CameraStandIn {

    /** Shots taken so far, per test application (Robolectric resets no state of custom shadows). */
    private val taken = WeakHashMap<Application, Int>()

    /** The next input image, or null when the folder is missing or used up. */
    private fun nextFrame(): File? {
        val app = RuntimeEnvironment.getApplication()
        val frames = File(System.getProperty("camera.frames") ?: return null).listFiles()
            ?.filter { it.isFile }?.sortedBy { it.name } ?: return null
        val index = taken[app] ?: 0
        taken[app] = index + 1
        return frames.getOrNull(index)
    }

    @Implements(ProcessCameraProvider.Companion::class)
    class ProviderCompanion {
        @Implementation
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val provider = ProcessCameraProvider::class.java.getDeclaredField("sAppInstance")
                .apply { isAccessible = true }.get(null) as ProcessCameraProvider
            return Futures.immediateFuture(provider)
        }
    }

    @Implements(ProcessCameraProvider::class)
    class Provider {
        @Implementation
        fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup): Camera? = null
    }

    @Implements(ImageCapture::class)
    class Capture {
        @Implementation
        fun takePicture(
            options: ImageCapture.OutputFileOptions,
            executor: Executor,
            callback: ImageCapture.OnImageSavedCallback,
        ) {
            val frame = nextFrame()
            val target = options.file
            if (frame == null || target == null) {
                executor.execute {
                    callback.onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, "no more input images", null))
                }
                return
            }
            frame.copyTo(target, overwrite = true)
            executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(target))) }
        }
    }
}
