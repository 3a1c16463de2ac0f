package ru.braleria.app.io

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import ru.braleria.app.scan.ScanCache

/**
 * Выгрузка JPEG для «Поделиться»: файл в [ScanCache.shareDir], наружу — content:// через
 * FileProvider приложения с правом на чтение.
 */
object ShareFile {

    fun intent(context: Context, jpeg: ByteArray, title: String): Intent {
        val file = File(ScanCache.shareDir(context), "scan_${System.currentTimeMillis()}.jpg")
        file.writeBytes(jpeg)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(send, title)
    }
}
