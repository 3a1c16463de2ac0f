/*
 * Shows a saved scan, lets the user toggle glare removal and enhancement, and saves or shares the
 * resulting JPEG. onCreate loads the base image and calls render. render runs the optional Glare1
 * and Enhance steps on a single worker thread, then posts the JPEG bytes and bitmap back to the UI
 * thread. The render token, jpeg and saved fields are UI-thread state that updateButtons reads to
 * enable buttons and choose their labels. Renders, saves and the final release of source share one
 * worker, so onDestroy can queue that release behind any render still pending.
 */
package ru.braleria.app.result

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import android.view.View

import com.google.android.material.materialswitch.MaterialSwitch

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

import ru.braleria.app.R
import ru.braleria.app.io.GallerySaver
import ru.braleria.app.io.ShareFile
import ru.braleria.app.scan.Cv
import ru.braleria.app.scan.Enhance
import ru.braleria.app.scan.Glare1
import ru.braleria.app.scan.ScanCache

/**
 * Экран результата сканирования.
 *
 * Берёт снимок-основу из [ScanCache] и по переключателям применяет «Улучшить» ([Enhance]) и,
 * если это разрешено при запуске, «Убрать блики» ([Glare1]). Обработка идёт на фоновом
 * потоке, превью и JPEG пересчитываются при каждом изменении переключателей.
 *
 * Сохранение — JPEG через `Imgcodecs.imencode` + [GallerySaver]; при необходимости сначала
 * запрашивается `WRITE_EXTERNAL_STORAGE`. «Поделиться» отдаёт тот же JPEG через [ShareFile].
 *
 * «Переснять»/back возвращает `RESULT_CANCELED`, выход после сохранения — `RESULT_OK`.
 */
class ResultActivity : AppCompatActivity() {

    private lateinit var image: ImageView
    private lateinit var busy: ProgressBar
    private lateinit var switchEnhance: MaterialSwitch
    private lateinit var switchInpaint: MaterialSwitch
    private lateinit var saveButton: Button
    private lateinit var shareButton: Button
    private lateinit var retakeButton: Button

    /**
     * A single thread runs tasks in submission order, so two renders never touch source at the
     * same time.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /** Снимок-основа. Сам не меняется; обработка на каждом render создаёт новые Mat. */
    private var source: Mat? = null

    /** JPG-байты, готовые для сохранения/шаринга. Пересоздаются при каждом [render]. */
    private var jpeg: ByteArray? = null

    /** Bitmap, что сейчас показываем — рецайклится при замене новым, чтобы не текла память. */
    private var shown: Bitmap? = null

    /** Был ли успешный [save] после последнего изменения результата. */
    private var saved = false

    /** Идентификатор последней отрисовки — применяется только результат последней. */
    private var renderToken = 0

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. On denial nothing is written.
     */
    private val writePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) save() else toast(R.string.result_permission_denied)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        image = findViewById(R.id.image)
        busy = findViewById(R.id.busy)
        switchEnhance = findViewById(R.id.switch_enhance)
        switchInpaint = findViewById(R.id.switch_inpaint)
        saveButton = findViewById(R.id.save)
        shareButton = findViewById(R.id.share)
        retakeButton = findViewById(R.id.retake)

        // Pads the root by the system bar sizes and returns the insets unconsumed, so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.result_root)) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            insets
        }

        // Without this extra the switch keeps its layout visibility. render ignores a checked
        // switch that is not VISIBLE.
        val canInpaint = intent.getBooleanExtra(EXTRA_CAN_INPAINT, false)
        if (canInpaint) {
            switchInpaint.visibility = View.VISIBLE
            findViewById<TextView>(R.id.inpaint_hint).visibility = View.VISIBLE
        }

        // imread yields an empty Mat when the file is missing or unreadable, hence the empty()
        // check below.
        source = if (Cv.available) {
            Imgcodecs.imread(ScanCache.resultFile(this).absolutePath, Imgcodecs.IMREAD_COLOR)
        } else null
        // Finishing here skips wiring listeners and the first render, so no code runs with a null
        // source.
        if (source == null || source!!.empty()) {
            source?.release()
            source = null
            toast(R.string.result_load_failed)
            setResult(Activity.RESULT_CANCELED)
            finish(); return
        }

        switchEnhance.setOnCheckedChangeListener { _, _ -> render() }
        switchInpaint.setOnCheckedChangeListener { _, _ -> render() }
        saveButton.setOnClickListener { onSaveClicked() }
        shareButton.setOnClickListener { share() }
        retakeButton.setOnClickListener { leave(retake = true) }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back after a successful save reports RESULT_OK. Otherwise it behaves like retake.
            override fun handleOnBackPressed() = leave(retake = !saved)
        })

        render()
    }

    /**
     * Пересчитать превью+JPG под текущие флаги. Пайплайны идут на фоновом потоке, чтобы не
     * заблокировать UI; токен последней отрисовки не даёт результатам старой (медленной)
     * отрисовки перезаписать свежую.
     */
    private fun render() {
        val base = source ?: return
        // Example: two quick toggles take tokens 1 and 2. When render 1 finishes, renderToken is
        // 2, so its result is dropped and only render 2 updates the screen.
        val token = ++renderToken
        val doEnhance = switchEnhance.isChecked
        val doInpaint = switchInpaint.isChecked && switchInpaint.visibility == View.VISIBLE
        // Clearing jpeg makes setBusy disable Save and Share until a new encoding arrives.
        jpeg = null
        setBusy(true)
        worker.execute {
            // owned holds only the Mats made by this task, so base is never freed here.
            var work = base   // не освобождаем — внешнее владение
            var owned: Mat? = null
            var result: Bitmap? = null
            var enc: ByteArray? = null
            try {
                if (doInpaint) {
                    val next = Glare1.apply(work)
                    // When both steps run, the Glare1 output is released after Enhance has
                    // produced its own Mat from it.
                    owned?.release()
                    owned = next; work = next
                }
                if (doEnhance) {
                    val next = Enhance.apply(work)
                    owned?.release()
                    owned = next; work = next
                }
                enc = encodeJpeg(work)
                result = toBitmap(work)
            } catch (_: Throwable) {
                enc = null; result = null
            } finally {
                // Runs on success as well, because the JPEG bytes and bitmap already hold copies
                // of the pixels.
                owned?.release()
            }

            // Применяем результаты только для последней отрисовки (а не для устаревшей).
            runOnUiThread {
                // onDestroy also increments renderToken, so callbacks queued before destruction
                // fall into this branch.
                if (isFinishing || isDestroyed || token != renderToken) {
                    return@runOnUiThread  // результат устарел
                }
                setBusy(false)
                // jpeg stays null from the start of render and the previous bitmap stays shown, so
                // Save and Share remain disabled.
                if (enc == null || result == null) {
                    toast(R.string.scan_failed)
                    return@runOnUiThread
                }
                jpeg = enc
                image.setImageBitmap(result)
                // The old bitmap is recycled only after the ImageView has switched to the new one.
                shown?.recycle()
                shown = result
                saved = false  // изменения → текущее jpg ещё не сохранено
                updateButtons()
            }
        }
    }

    /**
     * Returns null when the encoder reports failure. out is released in finally even if imencode
     * throws.
     */
    private fun encodeJpeg(mat: Mat): ByteArray? {
        val out = MatOfByte()
        return try {
            val ok = Imgcodecs.imencode(
                ".jpg", mat, out,
                MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, JPEG_QUALITY)
            )
            if (ok) out.toArray() else null
        } finally {
            out.release()
        }
    }

    /**
     * OpenCV keeps colour Mats in BGR order, so the pixels are converted to RGBA before copying
     * into the ARGB_8888 bitmap.
     */
    private fun toBitmap(mat: Mat): Bitmap {
        val bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        val rgba = Mat()
        Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_BGR2RGBA)
        Utils.matToBitmap(rgba, bmp)
        rgba.release()
        return bmp
    }

    /**
     * Disables the switches while work runs, so toggles cannot queue renders during processing.
     */
    private fun setBusy(on: Boolean) {
        busy.visibility = if (on) View.VISIBLE else View.GONE
        switchEnhance.isEnabled = !on
        switchInpaint.isEnabled = !on
        updateButtons()
    }

    /**
     * Example: after a render, jpeg is set and saved is false, so Save and Share are enabled.
     * After a save, Save is disabled with the saved label and Retake shows the "more" label.
     */
    private fun updateButtons() {
        val ready = jpeg != null
        saveButton.isEnabled = ready && !saved
        saveButton.setText(if (saved) R.string.result_saved else R.string.result_save)
        shareButton.isEnabled = ready
        retakeButton.setText(if (saved) R.string.result_more else R.string.result_retake)
    }

    private fun onSaveClicked() {
        // On grant, the launcher callback calls save.
        if (GallerySaver.needsPermission(this)) {
            writePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else save()
    }

    private fun save() {
        // The bytes are captured before the worker starts, so a later render clearing jpeg does
        // not affect the write. Disabling Save blocks double taps until the result returns.
        val data = jpeg ?: return
        saveButton.isEnabled = false
        worker.execute {
            val uri = GallerySaver.save(applicationContext, data)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (uri == null) {
                    toast(R.string.result_save_failed)
                    updateButtons()
                } else {
                    // Only a render finishing later sets this back to false.
                    saved = true
                    toast(R.string.result_saved_toast)
                    updateButtons()
                }
            }
        }
    }

    private fun share() {
        val data = jpeg ?: return
        try {
            // Failures to build or start the share intent are reported with the save-failed
            // message.
            startActivity(ShareFile.intent(this, data, getString(R.string.result_share_chooser)))
        } catch (_: Exception) {
            toast(R.string.result_save_failed)
        }
    }

    private fun leave(retake: Boolean) {
        setResult(if (retake) Activity.RESULT_CANCELED else Activity.RESULT_OK)
        finish()
    }

    private fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_LONG).show()

    override fun onDestroy() {
        // This drops the results of any render callback already queued.
        renderToken++  // отменяем ожидающие колбэки
        // A render still on the worker reads source, so the worker releases it after that render.
        source?.let { s -> worker.execute { s.release() } }
        // shutdown still runs queued tasks, including the release above, but refuses new ones.
        worker.shutdown()
        source = null
        shown = null
        super.onDestroy()
    }

    companion object {
        /** Флаг запуска: доступна ли опция [Glare1]. */
        private const val EXTRA_CAN_INPAINT = "can_inpaint"

        /** Качество JPEG. */
        private const val JPEG_QUALITY = 92

        /**
         * Builds the launch intent. canInpaint decides whether the glare-removal switch is shown.
         */
        fun intent(context: Context, canInpaint: Boolean) = Intent(context, ResultActivity::class.java)
            .putExtra(EXTRA_CAN_INPAINT, canInpaint)
    }
}
