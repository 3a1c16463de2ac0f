package ru.braleria.app

import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.core.CvType
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Shadows.shadowOf
import ru.braleria.app.scan.Cv

/** Test scenes drawn with OpenCV: a light page with dark "text" on a darker textured table. */
object TestImages {

    init {
        check(Cv.available)
    }

    /**
     * A [w]×[h] BGR scene; the page spans [page] (x, y, width, height), everything shifted by
     * ([dx], [dy]); a white glare disc of radius [glare] sits at [glareAt] unless the radius is 0.
     */
    fun scene(
        w: Int = 1200, h: Int = 900, page: IntArray = intArrayOf(350, 250, 500, 400),
        dx: Int = 0, dy: Int = 0, glare: Int = 0, glareAt: Point = Point(600.0, 450.0),
    ): Mat {
        val img = Mat(h, w, CvType.CV_8UC3, Scalar(70.0, 60.0, 55.0))
        val rnd = java.util.Random(7)
        repeat(300) {  // table texture, so frames can be aligned outside the page too
            val x = rnd.nextInt(w) + dx
            val y = rnd.nextInt(h) + dy
            val c = 30.0 + rnd.nextInt(40)
            Imgproc.rectangle(img, Point(x.toDouble(), y.toDouble()), Point(x + 8.0, y + 8.0), Scalar(c, c, c), -1)
        }
        val (px, py, pw, ph) = page.map { it.toDouble() }
        val corners = MatOfPoint(Point(px + dx, py + dy), Point(px + pw + dx, py + dy),
            Point(px + pw + dx, py + ph + dy), Point(px + dx, py + ph + dy))
        Imgproc.fillConvexPoly(img, corners, Scalar(215.0, 220.0, 225.0))
        var y = py + 30
        while (y < py + ph - 30) {  // lines of "words"
            var x = px + 30
            while (x < px + pw - 60) {
                val len = 15.0 + rnd.nextInt(35)
                Imgproc.rectangle(img, Point(x + dx, y + dy), Point(x + len + dx, y + 8 + dy), Scalar(40.0, 40.0, 40.0), -1)
                x += len + 12
            }
            y += 24
        }
        if (glare > 0) Imgproc.circle(img, Point(glareAt.x + dx, glareAt.y + dy), glare, Scalar(255.0, 255.0, 255.0), -1)
        return img
    }

    /** Runs the main looper, 20 ms at a time, until [done] holds (background work included). */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** FileProvider caches its roots statically, but every Robolectric test has new app folders. */
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    fun write(mat: Mat, file: File): File {
        file.parentFile.mkdirs()
        check(Imgcodecs.imwrite(file.absolutePath, mat))
        return file
    }
}
