/*
 * Stand-in for OpenCV's Android Utils, which the JVM OpenCV jar (org.openpnp:opencv) lacks: only the
 * RGBA Mat → Bitmap copy that the app calls.
 */
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {

    /** Copies an 8-bit RGBA [mat] into [bitmap] of the same size. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        require(mat.type() == CvType.CV_8UC4 && mat.cols() == bitmap.width && mat.rows() == bitmap.height) {
            "matToBitmap needs an RGBA Mat of the bitmap's size"
        }
        val bytes = ByteArray(mat.cols() * mat.rows() * 4)
        mat.get(0, 0, bytes)
        val pixels = IntArray(bytes.size / 4) { i ->
            val o = i * 4
            (bytes[o + 3].toInt() and 0xFF shl 24) or (bytes[o].toInt() and 0xFF shl 16) or
                (bytes[o + 1].toInt() and 0xFF shl 8) or (bytes[o + 2].toInt() and 0xFF)
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows())
    }
}
