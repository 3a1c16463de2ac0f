/*
 * Gives one lazily computed flag saying whether the OpenCV native library initialised, so callers
 * can skip OpenCV work instead of crashing.
 */
package ru.braleria.app.scan

import android.util.Log
import org.opencv.android.OpenCVLoader

/**
 * Ленивая инициализация OpenCV. Если нативная библиотека не загрузилась,
 * [available] равен false, исключение наружу не пробрасывается.
 */
object Cv {

    private const val TAG = "BraleriaCv"

    /** Лениво, при первом обращении. True ⇒ OpenCV инициализирован. */
    val available: Boolean by lazy {
        try {
            val ok = OpenCVLoader.initLocal()
            if (!ok) Log.w(TAG, "OpenCV не инициализировался")
            ok
        } catch (t: Throwable) {
            Log.w(TAG, "OpenCV недоступен: $t")
            false
        }
    }
}
