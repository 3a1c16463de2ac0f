/*
 * Drives ScanActivity end to end under Robolectric: each test writes drawn scenes into a temporary
 * folder, and the camera shadows hand one out per shutter press, in name order. The tests then
 * walk the capture, crop and result hand-off stages. The helpers wrap the asynchronous steps:
 * shoot presses the shutter and waits for the scanner to settle, toCrop waits for the crop stage,
 * and done presses done and returns the intent started for ResultActivity. The processed page is
 * read back from ScanCache.resultFile, so checks on the output image come after done. Two tests
 * read private fields (the crop bitmap and the worker executor) by reflection, so renaming those
 * fields breaks them.
 */
package ru.braleria.app.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.braleria.app.R
import ru.braleria.app.TestImages
import ru.braleria.app.TestImages.waitUntil
import ru.braleria.app.result.ResultActivity

/** The scanner as MainActivity starts it, with the camera stand-in shooting drawn scenes. */
@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {

    /**
     * A fresh folder per test; camera.frames points at its root, so the frames written here are
     * the only images the shots can return.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun camera() {
        // Must be set before any scanner is built, since the camera shadows read this property on
        // every shot.
        System.setProperty("camera.frames", tmp.root.absolutePath)
        // Granted up front so the scanner opens the camera without asking;
        // cameraDeniedOrFailingIsReported revokes it for its second scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Scene i becomes in$i.jpg and frames are taken in text order of their names, so a tenth scene
     * (in10) would sort before in2; the tests stay at five or fewer.
     */
    private fun frames(vararg scenes: Mat) =
        scenes.forEachIndexed { i, m -> TestImages.write(m, File(tmp.root, "in$i.jpg")) }

    /**
     * The frames argument is the shot count passed through ScanActivity.intent; setup() runs
     * create, start and resume, so the views exist when it returns.
     */
    private fun scanner(frames: Int): ScanActivity =
        Robolectric.buildActivity(ScanActivity::class.java, ScanActivity.intent(app, frames)).setup().get()

    private fun ScanActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun ScanActivity.shoot() {
        findViewById<View>(R.id.shutter).performClick()
        // After a shot the scanner either re-enables the shutter for the next frame or leaves the
        // capture stage, so either one ends the wait.
        waitUntil("the shot") { findViewById<View>(R.id.shutter).isEnabled || !visible(R.id.capture_stage) }
    }

    private fun ScanActivity.toCrop(): CropQuadView {
        waitUntil("the crop stage") { visible(R.id.crop_stage) }
        return findViewById(R.id.crop)
    }

    /** Done on the crop stage; returns the intent of the result screen. */
    private fun ScanActivity.done(): Intent {
        findViewById<View>(R.id.done).performClick()
        var started: Intent? = null
        // Each poll removes the queued intent from the shadow, so the non-null one is kept in
        // started as it is seen.
        waitUntil("the result screen") { shadowOf(this).nextStartedActivityForResult?.intent.also { started = it } != null }
        assertEquals(ResultActivity::class.java.name, started!!.component!!.className)
        return started!!
    }

    /**
     * Call only after done(), once the processed page has been written; imread gives an empty Mat
     * when the file is missing, which fails the size checks.
     */
    private fun result(): Mat = Imgcodecs.imread(ScanCache.resultFile(app).path)

    @Test
    fun oneShotStraightensTheDetectedPage() {
        frames(TestImages.scene())
        val scanner = scanner(1)
        scanner.shoot()
        // The drawn page is 500 by 400 pixels, so the top-left to top-right and top-left to
        // bottom-left gaps match that within 8 pixels.
        val quad = scanner.toCrop().quad()
        assertEquals(500f, quad[1].x - quad[0].x, 8f)
        assertEquals(400f, quad[3].y - quad[0].y, 8f)
        // A single shot allows inpainting, unlike the merged series below.
        assertTrue(scanner.done().getBooleanExtra("can_inpaint", false))
        assertEquals(500.0, result().cols().toDouble(), 8.0)
        assertEquals(400.0, result().rows().toDouble(), 8.0)
    }

    @Test
    fun seriesMergesFourShotsWithoutTheGlare() {
        // Each of the four frames is slightly shifted and has its glare at a different place,
        // which is what lets the merge drop it.
        val glareAt = listOf(Point(600.0, 450.0), Point(450.0, 350.0), Point(750.0, 550.0), Point(500.0, 550.0))
        val shifts = listOf(0 to 0, 12 to -8, -10 to 6, 6 to 10)
        frames(*Array(4) { TestImages.scene(dx = shifts[it].first, dy = shifts[it].second, glare = 40, glareAt = glareAt[it]) })
        val scanner = scanner(4)
        val hint = scanner.findViewById<TextView>(R.id.hint)
        // The frame counter leads the hint; after one shot the hint becomes the counter for frame
        // 2, then the second hint on a new line.
        assertTrue(hint.text.startsWith(app.getString(R.string.scan_frame_counter, 1, 4)))
        scanner.shoot()
        assertEquals(app.getString(R.string.scan_frame_counter, 2, 4) + "\n" + app.getString(R.string.scan_hint_2), hint.text)
        repeat(3) { scanner.shoot() }
        scanner.toCrop()
        assertFalse(scanner.visible(R.id.crop_note))
        // A merged series sends can_inpaint false.
        assertFalse(scanner.done().getBooleanExtra("can_inpaint", true))
        val gray = Mat()
        org.opencv.imgproc.Imgproc.cvtColor(result(), gray, org.opencv.imgproc.Imgproc.COLOR_BGR2GRAY)
        // A maximum under 245 means no near-white glare pixel survived in the result.
        assertTrue(Core.minMaxLoc(gray).maxVal < 245)
    }

    @Test
    fun aFrameThatDoesNotAlignIsNoted() {
        // The third frame is flat gray with no page, so it cannot be aligned; the scanner still
        // reaches the crop stage and shows scan_frames_dropped.
        frames(TestImages.scene(), TestImages.scene(dx = 10), Mat(900, 1200, CvType.CV_8UC3, Scalar(90.0, 90.0, 90.0)),
            TestImages.scene(dy = 10))
        val scanner = scanner(4)
        repeat(4) { scanner.shoot() }
        scanner.toCrop()
        assertTrue(scanner.visible(R.id.crop_note))
        assertEquals(app.getString(R.string.scan_frames_dropped), scanner.findViewById<TextView>(R.id.crop_note).text)
    }

    /**
     * Events go straight to the view, so x and y are in the crop view's own coordinates.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun cropEditingRotateRetakeAndBack() {
        // Five frames because this test shoots five times on one application: three on the first
        // scanner and two on the second, whose count carries on.
        frames(*Array(5) { TestImages.scene() })
        val scanner = scanner(1)
        scanner.shoot()
        scanner.toCrop()
        val plain = scanner.done()
        val unedited = result()

        // The result screen's retake cancels: the scanner goes back to the camera.
        shadowOf(scanner).receiveResult(plain, Activity.RESULT_CANCELED, null)
        assertTrue(scanner.visible(R.id.capture_stage))
        scanner.shoot()
        val crop = scanner.toCrop()
        // The drag maths needs the laid-out size; before layout width is 0 and scale would be 0.
        waitUntil("the crop view's layout") { crop.width > 0 }
        val bitmap = CropQuadView::class.java.getDeclaredField("bitmap").apply { isAccessible = true }.get(crop) as Bitmap
        // Assumes the bitmap is drawn scaled to fit and centred: a 1200 by 900 bitmap in a 600 by
        // 600 view gives scale 0.5, left 0 and top (600 − 450) / 2 = 75.
        val scale = minOf(crop.width / bitmap.width.toFloat(), crop.height / bitmap.height.toFloat())
        val left = (crop.width - bitmap.width * scale) / 2
        val top = (crop.height - bitmap.height * scale) / 2
        val tl = crop.quad()[0]
        // Drags the top-left corner by 100 and 80 bitmap pixels; the quad is kept in bitmap
        // coordinates, so the check allows 2 pixels of rounding.
        touch(crop, MotionEvent.ACTION_DOWN, left + tl.x * scale, top + tl.y * scale)
        touch(crop, MotionEvent.ACTION_MOVE, left + (tl.x + 100) * scale, top + (tl.y + 80) * scale)
        touch(crop, MotionEvent.ACTION_UP, left + (tl.x + 100) * scale, top + (tl.y + 80) * scale)
        assertEquals(tl.x + 100, crop.quad()[0].x, 2f)
        val edited = scanner.done()
        // The moved corner must change the warped page well beyond noise.
        assertTrue(Core.norm(unedited, result()) > 1000)

        shadowOf(scanner).receiveResult(edited, Activity.RESULT_CANCELED, null)
        assertTrue(scanner.visible(R.id.capture_stage))
        scanner.shoot()
        scanner.toCrop()
        scanner.findViewById<Button>(R.id.rotate).performClick()
        waitUntil("the rotated crop") { scanner.visible(R.id.crop_stage) }
        val rotated = scanner.done()
        assertTrue(result().rows() > result().cols())  // the landscape frame turned upright
        // Leaving the result screen after a save closes the scanner too.
        shadowOf(scanner).receiveResult(rotated, Activity.RESULT_OK, null)
        assertTrue(scanner.isFinishing)

        // A new scanner on the same application continues the shot count, so it receives the
        // fourth and fifth files.
        val again = scanner(1)
        again.shoot()
        again.toCrop()
        again.findViewById<Button>(R.id.retake).performClick()
        assertTrue(again.visible(R.id.capture_stage))
        again.shoot()
        again.toCrop()
        // Back on the crop stage returns to the camera instead of closing; only cancel on the
        // capture stage finishes the scanner.
        again.onBackPressedDispatcher.onBackPressed()
        assertTrue(again.visible(R.id.capture_stage) && !again.isFinishing)
        again.findViewById<Button>(R.id.cancel).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun closingWhileTheRotateAndSaveAreQueuedDoesNotCrash() {
        frames(TestImages.scene())
        val controller = Robolectric.buildActivity(ScanActivity::class.java, ScanActivity.intent(app, 1)).setup()
        val scanner = controller.get()
        scanner.shoot()
        scanner.toCrop()
        // A task blocking on the gate is queued first, so the rotate and save jobs wait behind it
        // until after the activity is destroyed.
        val worker = ScanActivity::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(scanner) as ExecutorService
        val gate = CountDownLatch(1)
        worker.execute { gate.await() }
        scanner.findViewById<Button>(R.id.rotate).performClick()
        scanner.findViewById<Button>(R.id.done).performClick()
        scanner.onBackPressedDispatcher.onBackPressed()  // back on the processing stage closes the scanner
        // Destroyed while both jobs are still queued, so their main-thread callbacks later run
        // against a destroyed activity.
        controller.pause().stop().destroy()
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Installed before the gate opens so that an exception thrown on the worker thread is
        // recorded and checked at the end instead of slipping past the test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            gate.countDown()
            // awaitTermination is true only once the executor has been shut down and its queued
            // jobs have finished, so destroy must shut the worker down.
            assertTrue(worker.awaitTermination(20, TimeUnit.SECONDS))
            shadowOf(scanner.mainLooper).idle()  // the rotate and save callbacks find the scanner gone
        } finally {
            // Restored even on failure so later tests keep the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertNull(crash)
    }

    @Test
    fun orientationIsRememberedForTheNextScan() {
        val scanner = scanner(1)
        val button = scanner.findViewById<Button>(R.id.orientation)
        assertEquals(app.getString(R.string.scan_orientation_portrait), button.text)
        // The button names the choice it would switch to, so after one click the overlay is
        // portrait and the text offers landscape.
        button.performClick()
        assertTrue(scanner.findViewById<ScanOverlayView>(R.id.overlay).portrait)
        assertEquals(app.getString(R.string.scan_orientation_landscape), button.text)
        // A second scanner starts portrait, so the choice outlives the activity.
        assertTrue(scanner(1).findViewById<ScanOverlayView>(R.id.overlay).portrait)
    }

    @Test
    fun cameraDeniedOrFailingIsReported() {
        val working = scanner(1)  // no input images: the shot fails
        working.findViewById<View>(R.id.shutter).performClick()
        // A failed shot re-enables the shutter, keeps the capture stage and toasts
        // scan_camera_failed.
        waitUntil("the failed shot") { working.findViewById<View>(R.id.shutter).isEnabled }
        assertEquals(app.getString(R.string.scan_camera_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(working.visible(R.id.capture_stage))

        // Revoked before building so the new scanner asks for permission; the test then answers
        // that request itself with a denial.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val denied = scanner(1)
        val request = shadowOf(denied).lastRequestedPermission
        @Suppress("DEPRECATION")
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.scan_camera_denied), ShadowToast.getTextOfLatestToast())
        assertTrue(denied.isFinishing)
    }
}
