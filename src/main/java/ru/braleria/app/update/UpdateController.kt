package ru.braleria.app.update

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlin.concurrent.thread
import kotlinx.coroutines.launch

/**
 * Контроллер обновления.
 *
 * Проверка версии идёт в фоновом потоке.
 *
 * Само скачивание ведёт [UpdateDownloads]: активити подписывается на его прогресс (чтобы показать
 * ход загрузки в интерфейсе), а когда обновление готово и приложение на переднем
 * плане — запускает установку без лишних кликов.
 */
class UpdateController(
    private val activity: ComponentActivity,
    /** Сообщить интерфейсу, что появилась новая версия (чтобы показать баннер/пункт меню). */
    private val onOffer: (Updater.Latest) -> Unit,
    /** Сообщить интерфейсу о ходе обновления (для индикатора "Загружается… 5.2/8.0 МБ"). */
    private val onStage: (UpdateProgress) -> Unit = {},
) {

    private val main = Handler(Looper.getMainLooper())
    private var lastCheckElapsed = 0L
    private var pending: Updater.Latest? = null
    private var notifPending: Updater.Latest? = null

    /** Установка готового обновления уже запущена — не запускать её повторно по каждому возврату в приложение. */
    private var installLaunched = false

    /** The failure of the current download was already shown; a restart of collection replays it. */
    private var failureShown = false

    fun attach() {
        // Если обновление уже лежало скачанное (или запущена фоновая загрузка) — подхватить его.
        UpdateDownloads.resume(activity)
        // Следить за прогрессом загрузки для индикатора в интерфейсе.
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                UpdateDownloads.progress.collect { p ->
                    onStage(p)
                    // Загрузка завершилась, пока приложение на переднем плане → сразу запустить установку.
                    if (p.stage == UpdateStage.READY && !installLaunched &&
                        UpdateDownloads.shouldOfferAutomatically(activity)) {
                        // Set before `installNow()` because collection restarts on every return to
                        // STARTED and can deliver READY again; this flag keeps the installer from
                        // opening each time.
                        installLaunched = true
                        installNow()
                    }
                    if (p.stage == UpdateStage.FAILED && !failureShown) {
                        failureShown = true
                        toast("Не удалось скачать обновление — проверьте связь")
                    }
                }
            }
        }
    }

    /**
     * Проверить версию в фоне и сообщить результат через [onOffer] (для баннера в интерфейсе).
     * Автоматически НЕ скачивает — загрузку запускает только явное нажатие «Скачать обновление» ([start]).
     * force=true — ручное нажатие «Проверить обновления»: проверить всегда, показать результат и при ошибке.
     */
    fun checkAndOffer(force: Boolean = false) {
        // Automatic checks run at most once per THROTTLE_MS (60 s). `elapsedRealtime` is not
        // affected by wall-clock changes. `force` always passes.
        if (!force && SystemClock.elapsedRealtime() - lastCheckElapsed < THROTTLE_MS) return
        lastCheckElapsed = SystemClock.elapsedRealtime()

        onStage(UpdateProgress(UpdateStage.CHECKING))   // индикатор "проверяется"

        thread {
            val check = Updater.check()
            main.post {
                // Replaces the CHECKING indicator with the current download state, even if the
                // activity is already gone.
                onStage(UpdateDownloads.progress.value)
                // The check result arrives after a background call, so the toasts and `onOffer`
                // are skipped for a finishing or destroyed activity.
                if (activity.isFinishing || activity.isDestroyed) return@post
                if (force) {
                    when (check.outcome) {
                        CheckOutcome.UP_TO_DATE -> toast("Установлена последняя версия")
                        CheckOutcome.FAILED -> toast("Не удалось проверить обновления — нет связи с сайтом")
                        else -> Unit   // найдено — покажет баннер ниже
                    }
                }
                // Сообщить интерфейсу о результате проверки.
                onOffer(check.latest)
            }
        }
    }

    /**
     * Явно запустить скачивание — по нажатию «Скачать обновление». Сам убеждается, что разрешение
     * на установку из этого приложения выдано (иначе спросит, а скачивание запустит после возврата),
     * и подсказывает пользователю, что можно сворачивать приложение.
     */
    fun start(latest: Updater.Latest) {
        // Order matters: an active download or a ready file wins before any permission is
        // requested.
        if (UpdateDownloads.progress.value.stage == UpdateStage.DOWNLOADING) {
            toast("Обновление уже загружается")
            return
        }
        if (UpdateDownloads.readyToInstall(activity)) {          // уже скачано — сразу ставить
            installNow()
            return
        }
        if (!canInstallUnknown()) {                              // сначала разрешим установку из источника
            pending = latest
            requestInstallPermission()
            return
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            notifPending = latest
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        download(latest)
    }

    private fun download(latest: Updater.Latest) {
        // Reset so that READY from this new download can trigger automatic installation again,
        // and a failure of it gets its own toast.
        installLaunched = false
        failureShown = false
        val started = UpdateDownloads.start(activity, latest)
        if (started) {
            toast("Загрузка обновления начата — можно свернуть приложение")
        } else {
            toast("Не удалось начать загрузку")
        }
    }

    /**
     * Запустить установку готового APK. Если скачанного файла нет или установщик не запускается —
     * сообщить об этом, а не падать.
     */
    internal fun installNow() {
        UpdateNotifications.hideReady(activity)
        val intent = UpdateDownloads.installIntent(activity)
        if (intent == null) {
            toast("Не удалось найти скачанный файл")
            return
        }
        val launchError = runCatching { activity.startActivity(intent) }.exceptionOrNull()
        if (launchError != null) {
            Log.w(TAG, "не удалось запустить установщик: $launchError")
            toast("Не удалось запустить установку")
        }
        // Marked as offered even when the installer failed to start.
        UpdateDownloads.markOffered(activity)
    }

    /** Есть ли разрешение ставить приложения из этого источника (нужно только на Android 8+). */
    private fun canInstallUnknown(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    private fun requestInstallPermission() {
        toast("Разрешите установку из этого приложения и вернитесь назад")
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
        try {
            // If the package-specific settings screen cannot be opened, the general one is opened
            // instead.
            installPermLauncher.launch(intent)
        } catch (e: Exception) {
            installPermLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
        }
    }

    // These launchers are registered in property initializers, so the controller must be
    // constructed before the activity reaches STARTED; AndroidX throws when registering later.
    private val installPermLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The settings screen's result code is ignored, and permission is checked again directly.
        // Without a remembered `pending` version, returning from settings does nothing.
        val p = pending ?: return@registerForActivityResult
        pending = null
        if (canInstallUnknown()) download(p) else toast("Без разрешения на установку обновление не поставится")
    }

    private val notifPermLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // The download starts whether or not notifications were allowed; the answer only has to
        // arrive first.
        val p = notifPending ?: return@registerForActivityResult
        notifPending = null
        download(p)
    }

    private fun toast(text: String) =
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    /** Снять все отложенные обращения к интерфейсу. */
    fun release() = main.removeCallbacksAndMessages(null)

    private companion object {
        const val THROTTLE_MS = 60_000L
        const val TAG = "BraleriaUpdate"
    }
}
