/*
 * Binds a back-camera preview and a still-capture use case to a lifecycle owner, and saves
 * full-resolution frames to files. bind gets the camera provider asynchronously, clears any
 * earlier bindings and binds both use cases as one group, attaching the preview's viewport when
 * asked and available. The capture reference is set only after a successful bind, so shoot reports
 * false before that and again after release clears it.
 */
package ru.braleria.app.scan

import android.content.Context
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File

/**
 * Управляет CameraX: превью с ViewPort и съёмкой полного кадра.
 */
class FrameCapture(
    private val owner: LifecycleOwner,
    private val previewView: PreviewView
) {

    private var provider: ProcessCameraProvider? = null
    private var capture: ImageCapture? = null

    /**
     * True only when a viewport was requested and the preview view supplied one; it is set before
     * bindToLifecycle, so it keeps that value even if binding then throws.
     */
    var viewPortApplied: Boolean = false
        private set

    fun bind(
        context: Context,
        useViewPort: Boolean,
        onError: (Throwable) -> Unit
    ) {
        val future = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main thread; any failure from get or from binding is logged and
        // handed to onError instead of being thrown.
        future.addListener(
            {
                try {
                    val cp = future.get()
                    provider = cp

                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }

                    // Asks for 4000x3000, taking the closest lower size if that is unsupported and
                    // a higher one only when no lower size exists.
                    val selector = ResolutionSelector.Builder()
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                Size(4000, 3000),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                            )
                        )
                        .build()

                    val newCapture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                        .setResolutionSelector(selector)
                        .setTargetRotation(Surface.ROTATION_0)
                        .build()

                    // Unbinding first makes a repeated bind replace the earlier use cases instead
                    // of adding to them.
                    cp.unbindAll()

                    val viewPort = if (useViewPort) previewView.viewPort else null
                    viewPortApplied = viewPort != null

                    val group = UseCaseGroup.Builder()
                        .addUseCase(preview)
                        .addUseCase(newCapture)
                        .apply { viewPort?.let { setViewPort(it) } }
                        .build()

                    cp.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, group)

                    capture = newCapture
                } catch (t: Throwable) {
                    Log.w(TAG, "Камера не поднялась: $t")
                    onError(t)
                }
            },
            ContextCompat.getMainExecutor(context)
        )
    }

    fun shoot(context: Context, target: File, done: (Boolean) -> Unit) {
        // Without a bound capture, done(false) is called at once.
        val cap = capture ?: run { done(false); return }
        val opts = ImageCapture.OutputFileOptions.Builder(target).build()
        // The saved or error callback runs on the main thread and calls done once.
        cap.takePicture(opts, ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(results: ImageCapture.OutputFileResults) = done(true)
                override fun onError(exception: ImageCaptureException) {
                    Log.w(TAG, "Снимок не сохранился: $exception")
                    done(false)
                }
            })
    }

    fun release() {
        provider?.unbindAll()
        provider = null
        capture = null
    }

    private companion object {
        const val TAG = "BraleriaCapture"
    }
}
