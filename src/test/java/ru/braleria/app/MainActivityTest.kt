package ru.braleria.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import ru.braleria.app.TestImages.waitUntil
import ru.braleria.app.scan.ScanActivity
import ru.braleria.app.update.UpdateDownloads
import ru.braleria.app.update.UpdateStage
import ru.braleria.app.update.Updater
import ru.braleria.stubs.UpdateServer

/** The start screen, and the update jobs against the stand-in update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private var server: UpdateServer? = null

    @Before
    fun setUp() {
        TestImages.forgetFileProviderRoots()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))  // automatic checks run at most once a minute
        serve()
    }

    @After
    fun tearDown() {
        server?.close()
        System.clearProperty("update.url")
    }

    /** Serves a new folder holding APK files of these names; returns the folder. */
    private fun serve(vararg apks: String): File {
        server?.close()
        val folder = tmp.newFolder()
        apks.forEachIndexed { i, name -> File(folder, name).writeBytes(ByteArray(200_000 + i) { (it * 31 + i).toByte() }) }
        server = UpdateServer(folder).also { System.setProperty("update.url", it.updateUrl) }
        return folder
    }

    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.card() = findViewById<View>(R.id.update_card).visibility == View.VISIBLE

    @Test
    fun startShowsTheVersionAndOpensTheChosenScan() {
        val main = start().get()
        assertEquals(app.getString(R.string.main_version, BuildConfig.VERSION_NAME), main.text(R.id.version))
        assertEquals(app.getString(R.string.main_mode_one_hint), main.text(R.id.mode_hint))
        main.findViewById<Button>(R.id.scan_button).performClick()
        var started = shadowOf(main).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra(ScanActivity.EXTRA_FRAMES, 0))

        main.findViewById<RadioButton>(R.id.mode_four).performClick()
        assertEquals(app.getString(R.string.main_mode_four_hint), main.text(R.id.mode_hint))
        main.findViewById<Button>(R.id.scan_button).performClick()
        started = shadowOf(main).nextStartedActivity
        assertEquals(4, started.getIntExtra(ScanActivity.EXTRA_FRAMES, 0))
    }

    @Test
    fun checkOffersOnlyANewerVersion() {
        serve("braleria-2-1.0.2.apk", "braleria-3-1.0.3.apk")
        val newer = start().get()
        waitUntil("the offer") { newer.text(R.id.update_text) == app.getString(R.string.update_available, "1.0.3") }
        assertTrue(newer.card() && newer.findViewById<View>(R.id.update_button).isShown)

        serve("braleria-2-1.0.2.apk")
        val same = start().get()
        waitUntil("the automatic check") { !same.card() }
        same.findViewById<Button>(R.id.check_updates).performClick()
        waitUntil("the up-to-date toast") { ShadowToast.getTextOfLatestToast() == "Установлена последняя версия" }
        assertTrue(!same.card())

        server!!.close()
        same.findViewById<Button>(R.id.check_updates).performClick()
        waitUntil("the failure toast") {
            ShadowToast.getTextOfLatestToast() == "Не удалось проверить обновления — нет связи с сайтом"
        }
    }

    private fun installer(activity: Activity): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }

    private fun bytes(intent: Intent) = app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }

    @Test
    fun downloadOpensTheInstallerOnceAndNotifiesInTheBackground() {
        val served = File(serve("braleria-3-1.0.3.apk"), "braleria-3-1.0.3.apk").readBytes()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = app.getSystemService(NotificationManager::class.java)
        val controller = start()
        val main = controller.get()
        waitUntil("the offer") { main.findViewById<View>(R.id.update_button).isShown }

        // Installing from this app has to be allowed first; the download starts on return.
        main.findViewById<Button>(R.id.update_button).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null)
        var install: Intent? = null
        waitUntil("the installer") { installer(main).also { install = it } != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertArrayEquals(served, bytes(install!!))
        assertEquals(0, notifications.activeNotifications.size)
        assertEquals(app.getString(R.string.update_ready), main.text(R.id.update_text))

        // READY again, on return to the app or after a restart, opens nothing.
        controller.pause().stop().start().resume()
        val again = start()
        val restarted = again.get()
        assertEquals(app.getString(R.string.update_ready), restarted.text(R.id.update_text))
        assertNull(installer(main) ?: installer(restarted))

        // A download that finishes while the app is away posts a notification that opens the installer.
        again.pause().stop()
        controller.pause().stop()
        assertTrue(UpdateDownloads.start(app, Updater.check().latest))
        waitUntil("the download") { UpdateDownloads.progress.value.stage == UpdateStage.READY }
        waitUntil("the notification") { notifications.activeNotifications.size == 1 }
        val tap = shadowOf(notifications.activeNotifications[0].notification.contentIntent).savedIntent
        assertArrayEquals(served, bytes(tap))
        again.start().resume()
        waitUntil("the installer") { installer(restarted) != null }
        assertEquals(0, notifications.activeNotifications.size)
    }
}
