package ru.braleria.app.update

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.braleria.app.BuildConfig

/**
 * Проверка версии на сервере обновлений: GET адреса обновлений, ответ — JSON
 * `{"versionCode": 3, "versionName": "1.0.3", "url": "…/app.apk"}`.
 * Системное свойство `update.url` заменяет [BuildConfig.UPDATE_URL].
 */
object Updater {

    private const val TAG = "BraleriaUpdate"
    private const val TIMEOUT_MS = 15_000

    /** Версия на сервере; [url] — адрес APK. */
    data class Latest(val versionCode: Int, val versionName: String, val url: String)

    /** При ошибке [latest] — установленная версия, так что предлагать нечего. */
    class Check(val outcome: CheckOutcome, val latest: Latest)

    /** Блокирующий вызов: только из фонового потока. */
    fun check(): Check = try {
        val url = URL(System.getProperty("update.url") ?: BuildConfig.UPDATE_URL)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        val body = try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        val json = JSONObject(body)
        // A relative APK address is taken relative to the update URL.
        val latest = Latest(json.getInt("versionCode"), json.getString("versionName"),
            URL(url, json.getString("url")).toString())
        Check(if (latest.versionCode > BuildConfig.VERSION_CODE) CheckOutcome.UPDATE_FOUND else CheckOutcome.UP_TO_DATE, latest)
    } catch (e: Exception) {
        Log.w(TAG, "Проверка обновлений не удалась: $e")
        Check(CheckOutcome.FAILED, Latest(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, ""))
    }
}
