package ru.braleria.app.result

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.braleria.app.R
import ru.braleria.app.TestImages
import ru.braleria.app.TestImages.waitUntil
import ru.braleria.app.scan.ScanCache

/** The result screen as the scanner opens it, on a result.png the test writes. */
@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestImages.forgetFileProviderRoots()

    /** A low-contrast page (100..151) with a small glare spot at (600, 450). */
    private fun writeResult() {
        val scene = TestImages.scene()
        val page = Mat()
        scene.convertTo(page, -1, 0.2, 100.0)
        Imgproc.circle(page, Point(600.0, 450.0), 30, Scalar(255.0, 255.0, 255.0), -1)
        TestImages.write(page, ScanCache.resultFile(app))
    }

    private fun open(canInpaint: Boolean): ResultActivity =
        Robolectric.buildActivity(ResultActivity::class.java, ResultActivity.intent(app, canInpaint)).setup().get()
            .also { it.rendered() }

    private fun ResultActivity.rendered() =
        waitUntil("the render") { findViewById<View>(R.id.busy).visibility == View.GONE }

    private fun ResultActivity.shown(): Bitmap = (findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap

    /** Page margin minus a "word" of its first line, by red channel. */
    private fun contrast(red: (Int, Int) -> Int) = red(355, 255) - red(385, 284)

    private fun Bitmap.contrast() = contrast { x, y -> Color.red(getPixel(x, y)) }

    private fun ByteArray.contrast(): Int {
        val mat = Imgcodecs.imdecode(MatOfByte(*this), Imgcodecs.IMREAD_COLOR)
        return contrast { x, y -> mat.get(y, x)[2].toInt() }
    }

    /** Share: the chooser's ACTION_SEND carries a readable image/jpeg content URI of a file in shareDir. */
    private fun ResultActivity.shared(): ByteArray {
        findViewById<Button>(R.id.share).performClick()
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ru.braleria.app.fileprovider", uri.authority)
        val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertTrue(ScanCache.shareDir(app).listFiles()!!.any { it.readBytes().contentEquals(bytes) })
        return bytes
    }

    @Test
    fun switchesRenderPreviewAndJpegAgain() {
        writeResult()
        assertEquals(View.GONE, open(canInpaint = false).findViewById<View>(R.id.switch_inpaint).visibility)

        val result = open(canInpaint = true)
        assertEquals(View.VISIBLE, result.findViewById<View>(R.id.switch_inpaint).visibility)
        assertEquals(255, Color.red(result.shown().getPixel(600, 450)))
        assertTrue(result.shown().contrast() < 60)
        val plainJpeg = result.shared()

        result.findViewById<MaterialSwitch>(R.id.switch_inpaint).isChecked = true
        result.rendered()
        assertTrue(Color.red(result.shown().getPixel(600, 450)) < 240)

        result.findViewById<MaterialSwitch>(R.id.switch_enhance).isChecked = true
        result.rendered()
        assertTrue(result.shown().contrast() > 120)
        assertTrue(plainJpeg.contrast() < 60 && result.shared().contrast() > 120)
    }

    @Test
    fun saveWritesTheJpegIntoTheGallery() {
        writeResult()
        val result = open(canInpaint = true)
        val save = result.findViewById<Button>(R.id.save)
        save.performClick()
        waitUntil("the save") { save.text == app.getString(R.string.result_saved) }
        assertFalse(save.isEnabled)
        assertEquals(app.getString(R.string.result_more), result.findViewById<Button>(R.id.retake).text)

        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.IS_PENDING)
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertTrue(it.getString(1).startsWith("Pictures/Braleria"))
            assertEquals("image/jpeg", it.getString(2))
            assertEquals(0, it.getInt(3))
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0))
            val saved = app.contentResolver.openInputStream(uri)!!.use { s -> s.readBytes() }
            assertArrayEquals(result.shared(), saved)
        }

        result.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(result).resultCode)
        assertTrue(result.isFinishing)
    }

    @Test
    fun leavingWithoutASaveCancels() {
        writeResult()
        val retaken = open(canInpaint = false)
        retaken.findViewById<Button>(R.id.retake).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(retaken).resultCode)
        assertTrue(retaken.isFinishing)

        val back = open(canInpaint = false)
        back.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)

        ScanCache.resultFile(app).delete()
        val missing = Robolectric.buildActivity(ResultActivity::class.java, ResultActivity.intent(app, false)).setup().get()
        assertEquals(app.getString(R.string.result_load_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).resultCode)
        assertTrue(missing.isFinishing)
    }
}
