package ru.braleria.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ru.braleria.app.scan.ScanActivity
import ru.braleria.app.update.UpdateController
import ru.braleria.app.update.UpdateProgress
import ru.braleria.app.update.UpdateStage
import ru.braleria.app.update.Updater

/**
 * Главный экран: выбор режима (один кадр или серия из четырёх), запуск сканера и, в сборке с
 * обновлениями, карточка обновления.
 */
class MainActivity : AppCompatActivity() {

    /** Created with the activity: its launchers must be registered before STARTED. */
    private val updates = if (BuildConfig.HAS_UPDATER) UpdateController(this, ::offer, ::showStage) else null

    private lateinit var updateCard: View
    private lateinit var updateText: TextView
    private lateinit var updateButton: Button

    /** Новая версия, предложенная последней проверкой, и последний этап обновления. */
    private var offered: Updater.Latest? = null
    private var stage = UpdateProgress(UpdateStage.IDLE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        updateCard = findViewById(R.id.update_card)
        updateText = findViewById(R.id.update_text)
        updateButton = findViewById(R.id.update_button)

        findViewById<TextView>(R.id.version).text = getString(R.string.main_version, BuildConfig.VERSION_NAME)
        val modes = findViewById<RadioGroup>(R.id.mode_group)
        val hint = findViewById<TextView>(R.id.mode_hint)
        modes.setOnCheckedChangeListener { _, id ->
            hint.setText(if (id == R.id.mode_four) R.string.main_mode_four_hint else R.string.main_mode_one_hint)
        }
        findViewById<Button>(R.id.scan_button).setOnClickListener {
            val frames = if (modes.checkedRadioButtonId == R.id.mode_four) ScanActivity.FRAMES_SERIES else 1
            startActivity(ScanActivity.intent(this, frames))
        }

        val checkUpdates = findViewById<Button>(R.id.check_updates)
        checkUpdates.visibility = if (updates != null) View.VISIBLE else View.GONE
        checkUpdates.setOnClickListener { updates?.checkAndOffer(force = true) }
        updateButton.setOnClickListener { offered?.let { updates?.start(it) } }
        updates?.attach()
    }

    override fun onResume() {
        super.onResume()
        updates?.checkAndOffer()
    }

    override fun onDestroy() {
        updates?.release()
        super.onDestroy()
    }

    private fun offer(latest: Updater.Latest) {
        if (latest.versionCode <= BuildConfig.VERSION_CODE) return
        offered = latest
        showStage(stage)
    }

    /** Карточка показывает этап обновления, а вне его — предложенную версию. */
    private fun showStage(p: UpdateProgress) {
        stage = p
        val latest = offered
        val text = when (p.stage) {
            UpdateStage.CHECKING -> getString(R.string.update_checking)
            UpdateStage.DOWNLOADING -> if (p.total > 0) {
                getString(R.string.update_downloading_percent, (p.bytes * 100 / p.total).toInt())
            } else {
                getString(R.string.update_downloading, p.bytes / 1_048_576.0)
            }
            UpdateStage.READY -> getString(R.string.update_ready)
            UpdateStage.FAILED -> getString(R.string.update_failed)
            UpdateStage.IDLE -> latest?.let { getString(R.string.update_available, it.versionName) }
        }
        updateCard.visibility = if (text == null) View.GONE else View.VISIBLE
        updateText.text = text
        // The button downloads the offered version, or installs a file that is already there.
        updateButton.visibility = if (latest != null && p.stage != UpdateStage.CHECKING &&
            p.stage != UpdateStage.DOWNLOADING) View.VISIBLE else View.GONE
    }
}
