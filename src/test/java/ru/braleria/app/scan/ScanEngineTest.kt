/*
 * Checks the scan engine's parts one at a time on scenes drawn by TestImages: page detection and
 * warping, the frame crop from view fractions, the multi-frame glare merge, contrast stretching,
 * single-frame glare filling and cache sweeping. The expected numbers assume a 1200 by 900 scene
 * with the page at 350..850 by 250..650. Inputs to the merge are written as files in a temporary
 * folder, and a null scene becomes a file that is not an image.
 */
package ru.braleria.app.scan

import android.graphics.RectF
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.braleria.app.TestImages

/** The scan engine's rules on scenes the tests draw. */
@RunWith(RobolectricTestRunner::class)
class ScanEngineTest {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Allows 8 pixels in each axis.
     */
    private fun near(p: Point, x: Double, y: Double) =
        assertTrue("$p is not near ($x, $y)", Math.abs(p.x - x) < 8 && Math.abs(p.y - y) < 8)

    @Test
    fun docDetectFindsThePageAndStraightensIt() {
        val scene = TestImages.scene()
        val quad = DocDetect.findQuad(scene)!!
        near(quad[0], 350.0, 250.0); near(quad[1], 850.0, 250.0)
        near(quad[2], 850.0, 650.0); near(quad[3], 350.0, 650.0)
        // Coverage is the page's share of the frame: 500 × 400 / (1200 × 900) ≈ 0.185.
        assertEquals(500.0 * 400 / (1200 * 900), DocDetect.coverage(quad, 1200, 900), 0.01)
        val page = DocDetect.warpQuad(scene, quad)
        assertEquals(500.0, page.cols().toDouble(), 8.0)
        assertEquals(400.0, page.rows().toDouble(), 8.0)
        // A flat gray frame has no edges, so no quad is found.
        assertNull(DocDetect.findQuad(Mat(900, 1200, CvType.CV_8UC3, Scalar(90.0, 90.0, 90.0))))
    }

    @Test
    fun frameCropFollowsTheViewportOrTheFitOfTheView() {
        val fractions = RectF(0.1f, 0.2f, 0.9f, 0.8f)
        // Here the fractions apply to the whole image: x 0.1 × 1000 = 100, y 0.2 × 800 = 160,
        // width 0.8 × 1000 = 800, height 0.6 × 800 = 480.
        assertEquals(Rect(100, 160, 800, 480), FrameCrop(fractions, 0.75f, true).rectFor(1000, 800))
        // A 4000×3000 image in a 3:4 view shows only x 875..3125; the frame is cut from that part.
        assertEquals(Rect(1437, 600, 1125, 1800), FrameCrop(RectF(0.25f, 0.2f, 0.75f, 0.8f), 0.75f, false).rectFor(4000, 3000))
        // The margin grows the box by its share on each side, clamped to the image.
        assertEquals(Rect(0, 64, 1000, 672), FrameCrop(fractions, 0.75f, true).rectFor(1000, 800, 0.2f))
    }

    private fun frames(vararg scenes: Mat?): List<File> = scenes.mapIndexed { i, m ->
        val f = File(tmp.root, "f$i.jpg")
        // Null becomes a text file named .jpg, so the merge meets a frame it cannot decode.
        if (m == null) f.apply { writeText("not an image") } else TestImages.write(m, f)
    }

    @Test
    fun glareMergeRemovesAMovingGlareAndCountsTheFramesUsed() {
        // The crop callback receives each image's size; returning the whole image leaves the
        // frames uncropped.
        val whole: (Int, Int) -> Rect = { w, h -> Rect(0, 0, w, h) }
        val single = GlareMerge.merge(frames(TestImages.scene()), 4000, whole)!!
        assertEquals(1, single.usedFrames)
        assertEquals(1, single.totalFrames)

        val glareAt = listOf(Point(600.0, 450.0), Point(450.0, 350.0), Point(750.0, 550.0), Point(500.0, 550.0))
        val shifts = listOf(0 to 0, 12 to -8, -10 to 6, 6 to 10)
        val series = frames(*Array(4) {
            TestImages.scene(dx = shifts[it].first, dy = shifts[it].second, glare = 40, glareAt = glareAt[it])
        })
        val merged = GlareMerge.merge(series, 4000, whole)!!
        assertEquals(4, merged.usedFrames)
        // get takes the row first, so this is x 600, y 450, the centre of the first frame's glare.
        assertTrue(merged.image.get(450, 600)[0] < 235)  // the base frame's glare is gone

        // The third file cannot be read, so three of the four frames are used while the total
        // still counts it.
        val dropped = GlareMerge.merge(frames(TestImages.scene(), TestImages.scene(dx = 8), null, TestImages.scene(dy = 8)), 4000, whole)!!
        assertEquals(3, dropped.usedFrames)
        assertEquals(4, dropped.totalFrames)
    }

    @Test
    fun enhanceStretchesALowContrastPage() {
        val scene = TestImages.scene()
        val flat = Mat()
        scene.convertTo(flat, -1, 0.2, 100.0)  // 100..151
        val gray = Mat()
        Imgproc.cvtColor(Enhance.apply(flat), gray, Imgproc.COLOR_BGR2GRAY)
        val range = Core.minMaxLoc(gray)
        // The stretch must reach near both ends of the 0..255 range.
        assertTrue("${range.minVal}..${range.maxVal}", range.minVal < 10 && range.maxVal > 245)
    }

    @Test
    fun glare1FillsASpotWithinItsSizeLimitsOnly() {
        // A 40 glare lies within the fill's limits, so its centre darkens below 240; a 300 glare
        // lies outside them, and the output equals the input exactly (norm 0).
        val spot = Glare1.apply(TestImages.scene(glare = 40))
        assertTrue(spot.get(450, 600)[0] < 240)
        val huge = TestImages.scene(glare = 300)
        assertEquals(0.0, Core.norm(Glare1.apply(huge), huge), 0.0)
    }

    @Test
    fun sweepOldRemovesOnlyFilesOlderThanADay() {
        val context = RuntimeEnvironment.getApplication()
        // 25 hours back, just past the one-day limit.
        val old = System.currentTimeMillis() - 25 * 3600 * 1000L
        val oldFrame = File(ScanCache.framesDir(context), "f0.jpg").apply { writeText("x"); setLastModified(old) }
        val oldShare = File(ScanCache.shareDir(context), "s.jpg").apply { writeText("x"); setLastModified(old) }
        val fresh = File(ScanCache.shareDir(context), "new.jpg").apply { writeText("x") }
        val result = ScanCache.resultFile(context).apply { writeText("x"); setLastModified(old) }
        ScanCache.sweepOld(context)
        // The result file is kept despite its age, unlike old frame and share files.
        assertTrue(!oldFrame.exists() && !oldShare.exists() && fresh.exists() && result.exists())
    }
}
