package ru.braleria.app.scan

import android.content.Context
import java.io.File

/**
 * Файлы скана в кэше приложения: кадры серии, итог, выгрузки для шаринга.
 */
object ScanCache {

    /**
     * One day: 24·60·60·1000 = 86,400,000 ms.
     */
    private const val MAX_AGE_MS = 24L * 60 * 60 * 1000

    fun framesDir(context: Context): File =
        File(context.cacheDir, "scan/frames").apply { mkdirs() }

    /** Файл итога скана. */
    fun resultFile(context: Context): File =
        File(context.cacheDir, "scan").apply { mkdirs() }.resolve("result.png")

    /** Папка выгрузок для шаринга. */
    fun shareDir(context: Context): File =
        File(context.cacheDir, "share").apply { mkdirs() }

    fun clearFrames(context: Context) {
        framesDir(context).listFiles()?.forEach { it.delete() }
    }

    /** Удаляет файлы старше суток из папок кадров и шаринга. */
    fun sweepOld(context: Context) {
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        for (dir in listOf(framesDir(context), shareDir(context))) {
            // Only plain files older than the cutoff are removed, and result.png lives outside
            // both folders. listFiles gives null on error, which skips that folder.
            dir.listFiles()?.filter { it.isFile && it.lastModified() < cutoff }
                ?.forEach { it.delete() }
        }
    }
}
