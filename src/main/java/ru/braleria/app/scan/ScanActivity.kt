package ru.braleria.app.scan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import ru.braleria.app.R
import ru.braleria.app.result.ResultActivity

/**
 * Capture flow: takes a single frame or a series of frames, merges them,
 * lets the user adjust the page quad and then opens the result screen.
 */
class ScanActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var overlay: ScanOverlayView
    private lateinit var hint: TextView
    private lateinit var shutter: ImageButton
    private lateinit var cropView: CropQuadView
    private lateinit var cropNote: TextView
    private lateinit var processingText: TextView
    private lateinit var captureStage: View
    private lateinit var processingStage: View
    private lateinit var cropStage: View
    private lateinit var orientationButton: Button
    private lateinit var capture: FrameCapture

    /**
     * A single thread runs the merge, rotate and warp jobs one at a time, in queue order, off the
     * UI thread.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var frameCount = FRAMES_SERIES

    /** Temp JPEGs of shots taken so far, in order. */
    private val shots = mutableListOf<File>()
    private var shotIndex = 0

    /** Where the viewfinder frame sat over the preview, as fractions. */
    private var frameCrop: FrameCrop? = null

    /** Merged page image, waiting for the crop decision. */
    private var shot: Mat? = null

    /** RGBA copy of [shot] the crop view draws. */
    private var preview: Bitmap? = null

    /** Viewfinder frame rectangle in the coordinates of [shot]. */
    private var inner: Rect? = null

    /** Set while the result screen is open; reset in the launcher callback. */
    private var resultOpen = false

    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startCamera() else {
                toast(R.string.scan_camera_denied)
                finish()
            }
        }

    /**
     * RESULT_OK from the result screen closes the scanner as well; any other
     * outcome returns to the live camera for another pass.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            resultOpen = false
            if (result.resultCode == Activity.RESULT_OK) finish() else restartCapture()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        if (!Cv.available) {
            toast(R.string.scan_opencv_failed)
            finish()
            return
        }

        // Any value of 1 or less means a single shot. Every other value, e.g. 2 or 10, becomes
        // FRAMES_SERIES.
        frameCount = if (intent.getIntExtra(EXTRA_FRAMES, FRAMES_SERIES) <= 1) 1 else FRAMES_SERIES

        previewView = findViewById(R.id.preview)
        overlay = findViewById(R.id.overlay)
        hint = findViewById(R.id.hint)
        shutter = findViewById(R.id.shutter)
        cropView = findViewById(R.id.crop)
        cropNote = findViewById(R.id.crop_note)
        processingText = findViewById(R.id.processing_text)
        captureStage = findViewById(R.id.capture_stage)
        processingStage = findViewById(R.id.processing_stage)
        cropStage = findViewById(R.id.crop_stage)
        capture = FrameCapture(this, previewView)

        applyInsets()

        shutter.setOnClickListener { takeShot() }
        findViewById<Button>(R.id.cancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.retake).setOnClickListener { restartCapture() }
        findViewById<Button>(R.id.done).setOnClickListener { acceptCrop() }
        findViewById<Button>(R.id.rotate).setOnClickListener { rotateShot() }

        orientationButton = findViewById(R.id.orientation)
        // Landscape is the default until the user switches.
        overlay.portrait = prefs().getBoolean(KEY_PORTRAIT, false)
        updateOrientationButton()
        orientationButton.setOnClickListener {
            overlay.portrait = !overlay.portrait
            prefs().edit().putBoolean(KEY_PORTRAIT, overlay.portrait).apply()
            updateOrientationButton()
        }

        // Back from the crop stage returns to capture; otherwise it closes the scanner.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The processing stage counts as "not crop", so back during processing closes the
                // scanner.
                if (cropStage.isVisible) restartCapture() else finish()
            }
        })

        // Leftover frames and old results from an earlier pass are cleared
        // before this pass writes anything of its own.
        ScanCache.clearFrames(this)
        ScanCache.sweepOld(this)
        updateCaptureUi()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * The top and bottom panels carry controls, so each is padded by its own
     * base padding plus the matching system bar inset; the preview keeps
     * filling the whole window.
     */
    private fun applyInsets() {
        val pad = resources.getDimensionPixelSize(R.dimen.scan_bar_padding)
        val captureTop = findViewById<View>(R.id.capture_top)
        val captureBottom = findViewById<View>(R.id.capture_bottom)
        val cropTop = findViewById<View>(R.id.crop_top)
        val cropBottom = findViewById<View>(R.id.crop_bottom)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.scan_root)) { _, insets ->
            val s = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The top panels add the inset only at the top and the bottom panels only at the
            // bottom; the inner edge keeps the base padding.
            captureTop.setPadding(s.left + pad, s.top + pad, s.right + pad, pad)
            captureBottom.setPadding(s.left + pad, pad, s.right + pad, s.bottom + pad)
            cropTop.setPadding(s.left + pad, s.top + pad, s.right + pad, pad)
            cropBottom.setPadding(s.left + pad, pad, s.right + pad, s.bottom + pad)
            // The insets are passed on unchanged.
            insets
        }
    }

    private fun startCamera() {
        capture.bind(this, frameCount == 1) {
            toast(R.string.scan_camera_failed)
            finish()
        }
    }

    private fun updateCaptureUi() {
        overlay.setProgress(shotIndex, frameCount)
        hint.text = if (frameCount == 1) {
            getString(R.string.scan_fit)
        } else {
            // Hints cover the first three frames; every later frame shares scan_hint_4.
            val step = when (shotIndex) {
                0 -> R.string.scan_hint_1; 1 -> R.string.scan_hint_2
                2 -> R.string.scan_hint_3; else -> R.string.scan_hint_4
            }
            // The counter is 1-based, e.g. "2 of 4" while shotIndex is 1.
            getString(R.string.scan_frame_counter, shotIndex + 1, frameCount) + "\n" + getString(step)
        }
    }

    private fun takeShot() {
        // This blocks a second shoot while one is in flight. It is re-enabled on failure or when
        // more frames are needed, and it stays disabled after the last frame until restartCapture.
        shutter.isEnabled = false
        // The frame geometry and orientation are fixed at the first shot, so every frame of a
        // series is cut with the same rectangle. coerceAtLeast(1) avoids dividing by zero before
        // the preview is laid out.
        if (shotIndex == 0) {
            frameCrop = FrameCrop(
                overlay.frameFractions(),
                previewView.width.toFloat() /
                    previewView.height.coerceAtLeast(1).toFloat(),
                capture.viewPortApplied,
            )
            orientationButton.isEnabled = false
        }
        val file = File(ScanCache.framesDir(this), "f$shotIndex.jpg")
        capture.shoot(this, file) { ok ->
            if (!ok) {
                shutter.isEnabled = true
                toast(R.string.scan_camera_failed)
                return@shoot
            }
            shots.add(file)
            shotIndex++
            if (shotIndex >= frameCount) {
                process()
            } else {
                shutter.isEnabled = true
                updateCaptureUi()
            }
        }
    }

    private fun prefs(): SharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE)

    private fun updateOrientationButton() {
        orientationButton.setText(
            if (overlay.portrait) R.string.scan_orientation_landscape
            else R.string.scan_orientation_portrait
        )
    }

    private fun restartCapture() {
        releaseImages()
        shots.clear()
        shotIndex = 0
        frameCrop = null
        ScanCache.clearFrames(this)
        orientationButton.isEnabled = true
        showStage(captureStage)
        shutter.isEnabled = true
        updateCaptureUi()
    }

    // ── processing ──────────────────────────────────────────────────────────

    private fun process() {
        processingText.setText(
            if (frameCount > 1) R.string.scan_processing_merge else R.string.scan_processing
        )
        showStage(processingStage)
        // The worker gets a copy, so a later shots.clear() in restartCapture cannot change the
        // list while the merge reads it.
        val frames = shots.toList()
        // The processing stage is already showing; restartCapture switches back to capture.
        val crop = frameCrop ?: return restartCapture()
        // Series shots get an extra margin around the frame.
        val margin = if (frameCount > 1) SERIES_MARGIN else 0f
        worker.execute {
            val merged = GlareMerge.merge(frames, WORK_SIDE) {
                w, h -> crop.rectFor(w, h, margin)
            }
            val quad = merged?.let { DocDetect.findQuad(it.image) }
            val bitmap = merged?.let { toBitmap(it.image) }
            val rect = merged?.let {
                // The frame rect is in source-JPEG coordinates; shift it into
                // the merged image's coordinates.
                crop.rectFor(it.sourceWidth, it.sourceHeight, 0f).let { r ->
                    Rect(
                        (r.x - it.crop.x).coerceAtLeast(0),
                        (r.y - it.crop.y).coerceAtLeast(0),
                        r.width,
                        r.height,
                    )
                }
            }
            runOnUiThread {
                // The activity is gone; only the merged image needs freeing.
                if (isFinishing || isDestroyed) {
                    merged?.image?.release()
                    return@runOnUiThread
                }
                if (merged == null || bitmap == null || rect == null) {
                    merged?.image?.release()
                    toast(R.string.scan_failed)
                    restartCapture()
                    return@runOnUiThread
                }
                shot = merged.image
                preview = bitmap
                // Kept for acceptCrop, where one used frame sets the flag passed to the result
                // screen.
                usedFrames = merged.usedFrames
                // The frames only existed to be merged; the finished page is in memory.
                ScanCache.clearFrames(this)
                showCrop(quad, bitmap, rect, noteFor(merged))
            }
        }
    }

    /**
     * Explains a degraded merge: a series that ended up using one frame, or
     * one where some frames were dropped. A full merge gets no note.
     */
    private fun noteFor(merged: GlareMerge.Result): String = when {
        // Order matters. A 4-frame series that used 1 frame gets the single-frame note, one that
        // used 3 gets the dropped note, and a single shot (1 of 1) gets none.
        merged.totalFrames > 1 && merged.usedFrames == 1 -> getString(R.string.scan_single_frame)
        merged.usedFrames < merged.totalFrames -> getString(R.string.scan_frames_dropped)
        else -> ""
    }

    private var usedFrames = 1

    /**
     * OpenCV Mats here are BGR while an ARGB_8888 bitmap takes RGBA data. Any failure yields null,
     * which callers treat as a failed step.
     */
    private fun toBitmap(mat: Mat): Bitmap? = try {
        Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888).also { bmp ->
            val rgba = Mat()
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_BGR2RGBA)
            Utils.matToBitmap(rgba, bmp)
            rgba.release()
        }
    } catch (e: Throwable) {
        null
    }

    /**
     * Shows the detected boundary only when it covers enough of the image;
     * otherwise the bare frame rectangle seeds the crop quad.
     */
    private fun showCrop(quad: Array<Point>?, bitmap: Bitmap, frame: Rect, note: String = "") {
        val usable = quad != null &&
            DocDetect.coverage(quad, bitmap.width, bitmap.height) >= MIN_QUAD_COVERAGE
        // Corners run top-left, top-right, bottom-right, bottom-left in inclusive pixel
        // coordinates. E.g. x = 100 with width 500 ends at 599.
        val corners = (if (usable) quad else null) ?: arrayOf(
            Point(frame.x.toDouble(), frame.y.toDouble()),
            Point((frame.x + frame.width - 1).toDouble(), frame.y.toDouble()),
            Point((frame.x + frame.width - 1).toDouble(), (frame.y + frame.height - 1).toDouble()),
            Point(frame.x.toDouble(), (frame.y + frame.height - 1).toDouble()),
        )
        inner = frame
        cropView.setImage(bitmap, corners.map { PointF(it.x.toFloat(), it.y.toFloat()) }.toTypedArray())
        cropNote.text = note
        cropNote.visibility = if (note.isEmpty()) View.GONE else View.VISIBLE
        showStage(cropStage)
    }

    /**
     * Rotates the working image and the inner rect with it, then redraws.
     * The detected quad is dropped and the inner-rect fallback seeds a fresh one.
     */
    private fun rotateShot() {
        val current = shot ?: return
        val frame = inner ?: return
        // If the rotated bitmap cannot be made, the crop stage comes back with the old image
        // untouched.
        showStage(processingStage)
        worker.execute {
            val rotated = Mat()
            Core.rotate(current, rotated, Core.ROTATE_90_CLOCKWISE)
            val bitmap = toBitmap(rotated)
            runOnUiThread {
                // The activity is gone; nothing else holds the rotated copy.
                if (isFinishing || isDestroyed) {
                    rotated.release(); bitmap?.recycle()
                    return@runOnUiThread
                }
                if (bitmap == null) {
                    rotated.release()
                    showStage(cropStage)
                    return@runOnUiThread
                }
                // Read before releaseImages(), which releases this same Mat. After a 90° turn the
                // old height is the new width; e.g. 3000×2000 gives a rotated width of 2000.
                val w = current.height()
                // This also nulls inner, so the new rect is built from the local copy taken before
                // the work was queued.
                releaseImages()
                shot = rotated
                preview = bitmap
                // 90° CW: (x, y) → (w - (y + h), x).
                val newInner = Rect(
                    w - (frame.y + frame.height),
                    frame.x,
                    frame.height,
                    frame.width,
                )
                showCrop(null, bitmap, newInner)
            }
        }
    }

    private fun acceptCrop() {
        val source = shot ?: return
        showStage(processingStage)
        processingText.setText(R.string.scan_processing)
        // The quad is read on the UI thread before the worker starts.
        val corners = cropView.quad()
        val points = corners.map { Point(it.x.toDouble(), it.y.toDouble()) }.toTypedArray()
        val out = ScanCache.resultFile(this)
        worker.execute {
            val warped = DocDetect.warpQuad(source, points)
            val capped = limitSide(warped, MAX_SIDE)
            val written = try {
                // PNG is lossless; level 1 of 0–9 trades file size for speed. A throw counts the
                // same as a false return.
                Imgcodecs.imwrite(out.absolutePath, capped, MatOfInt(Imgcodecs.IMWRITE_PNG_COMPRESSION, 1))
            } catch (e: Throwable) {
                false
            }
            // limitSide hands back its input unchanged when no resize was needed, so the identity
            // check keeps the same Mat from being released twice.
            if (capped !== warped) capped.release()
            warped.release()
            runOnUiThread {
                // Nothing to open or retry into once the activity is gone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A true return alone is not taken as proof; the file must also exist and be
                // non-empty.
                if (!written || !out.exists() || out.length() == 0L) {
                    toast(R.string.scan_failed)
                    showStage(cropStage)
                    return@runOnUiThread
                }
                resultOpen = true
                // RESULT_OK back from the result activity routes to [resultLauncher]'s
                // callback, which finishes this scanner.
                resultLauncher.launch(ResultActivity.intent(this, usedFrames <= 1))
            }
        }
    }

    private fun limitSide(src: Mat, maxSide: Int): Mat {
        val side = max(src.width(), src.height())
        if (side <= maxSide) return src
        // Scale so the longer side lands on maxSide; e.g. 4500×3000 with maxSide 3000 gives k ≈
        // 0.667 and a 3000×2000 result. INTER_AREA suits this shrink-only path.
        val k = maxSide.toDouble() / side
        val out = Mat()
        Imgproc.resize(src, out, Size(src.width() * k, src.height() * k), 0.0, 0.0, Imgproc.INTER_AREA)
        return out
    }

    private fun showStage(stage: View) {
        // Exactly one stage is visible at a time.
        listOf(captureStage, processingStage, cropStage).forEach {
            it.visibility = if (it === stage) View.VISIBLE else View.GONE
        }
    }

    private fun releaseImages() {
        shot?.release()
        shot = null
        preview?.recycle()
        preview = null
        inner = null
    }

    private fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_LONG).show()

    override fun onDestroy() {
        // capture stays unset when onCreate returned early because OpenCV was unavailable.
        // releaseImages only touches nullable fields and worker is built with the object, so both
        // are fine on that path.
        if (::capture.isInitialized) capture.release()
        // A queued rotate or save job may still read shot, so the worker releases it after them.
        shot?.let { s -> worker.execute { s.release() } }
        shot = null
        releaseImages()
        // Queued jobs may still finish; the merge, rotate and save callbacks check
        // isFinishing/isDestroyed before touching the UI.
        worker.shutdown()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FRAMES = "frames"
        const val FRAMES_SERIES = 4

        /** Working side length passed to the merge. */
        private const val WORK_SIDE = 4000
        /** Longest side of the saved page. */
        private const val MAX_SIDE = 3000
        /**
         * Smallest coverage of the detected quad worth drawing as the page;
         * below it the bare frame is used instead.
         */
        private const val MIN_QUAD_COVERAGE = 0.6
        /** Per-side extra margin for series shots, as a fraction of the frame. */
        private const val SERIES_MARGIN = 0.05f

        private const val PREFS = "scanner"
        private const val KEY_PORTRAIT = "portrait_frame"

        fun intent(context: Context, frames: Int): Intent =
            Intent(context, ScanActivity::class.java).putExtra(EXTRA_FRAMES, frames)
    }
}
