/*
 * Stand-in for OpenCV's Android loader, which the JVM OpenCV jar (org.openpnp:opencv) lacks: here the
 * native library comes out of that jar instead of the APK.
 */
package org.opencv.android

import nu.pattern.OpenCV

object OpenCVLoader {

    /** Loads OpenCV's native code; false when it can't be loaded. */
    @JvmStatic
    fun initLocal(): Boolean = try {
        OpenCV.loadLocally()
        true
    } catch (t: Throwable) {
        false
    }
}
