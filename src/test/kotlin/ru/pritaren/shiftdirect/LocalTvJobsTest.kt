/*
 * Robolectric tests drive LocalTvActivity in a landscape TV configuration through Compose, against
 * a DirectVpnService that TestDevice creates, with the shadowed VpnService.Builder, APK data
 * source and SigningInfo. Each test either calls open, which installs the given packages, launches
 * the screen, presses a button and answers the consent, or launches the screen itself for the
 * update flow. It then waits for texts with shows, or for MainViewModel phases with
 * TestDevice.waitUntil. Every test turns the Compose clock's auto-advance off before launching, so
 * time on screen moves only where shows or the test advances it. Every test also sets service and
 * scenario, which leave() closes. ShadowVpnBuilder keeps its lists in a companion that outlives
 * each test, so device() clears the one the tests assert on.
 */
package ru.pritaren.shiftdirect

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.TestDevice
import com.belvetec.ang.stubs.ShadowApkDataSource
import com.belvetec.ang.stubs.ShadowDeviceSigningInfo
import com.belvetec.ang.stubs.ShadowVpnBuilder
import com.google.gson.Gson
import com.belvetec.ang.ui.tv.LocalTvActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.After
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.Settings

/** The TV local mode's jobs, run from LocalTvActivity as the app joins them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = [ShadowVpnBuilder::class, ShadowApkDataSource::class, ShadowDeviceSigningInfo::class])
class LocalTvJobsTest {
    /**
     * An empty rule launches nothing; the tests launch LocalTvActivity through ActivityScenario,
     * and the rule finds whatever it shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var service: ServiceController<DirectVpnService>
    private lateinit var scenario: ActivityScenario<LocalTvActivity>

    @Before
    fun device() {
        TestDevice.standIn()
        TestDevice.newProcess()
        ShadowVpnBuilder.allowedApplications.clear()
    }

    /**
     * Polls through TestDevice.waitUntil, advancing the paused clock by 100 ms per try.
     * fetchSemanticsNodes on onAllNodes gives an empty list instead of failing, and the substring
     * match lets "Обновление" find "Обновление · 1.10.22".
     */
    private fun shows(text: String) = TestDevice.waitUntil {
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the screen on the bound service and presses [button], answering the VPN consent. */
    private fun open(vararg youtube: String, press: String = "СТАРТ"): DirectVpnService {
        TestDevice.install(*youtube)
        service = TestDevice.directService()
        val running = service.get()
        // Turned off before the launch so the screen's animations move only when the test advances
        // the clock, which the rain check relies on.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(LocalTvActivity::class.java)
        shows(press)
        compose.onNodeWithText(press).performClick()
        scenario.onActivity { TestDevice.answerSystemScreen(it) }
        TestDevice.deliverStarts(running)
        return running
    }

    @After
    fun leave() {
        // Removes the manifest that publish writes; File.delete just returns false when the test
        // published none.
        File(TestDevice.standIn(), "updates.example/shift-vpn/local.json").delete()
        scenario.close()
        service.destroy()
    }

    private fun activity(): LocalTvActivity {
        lateinit var activity: LocalTvActivity
        // onActivity runs its block on the main thread before returning, so the lateinit local is
        // set by the time it is read.
        scenario.onActivity { activity = it }
        return activity
    }

    private fun press(running: DirectVpnService, button: String) {
        shows(button)
        compose.onNodeWithText(button).performClick()
        TestDevice.deliverStarts(running)
    }

    private fun model(): MainViewModel {
        lateinit var model: MainViewModel
        scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model
    }

    @Test
    fun startReachesActiveForTheYouTubeAppsOnly() {
        TestDevice.installEngine()
        open("com.google.android.youtube.tv")
        shows("YouTube отвечает")
        // Exact list equality: the TV YouTube package and nothing else was allowed into the
        // tunnel.
        assertEquals(listOf("com.google.android.youtube.tv"), ShadowVpnBuilder.allowedApplications)
        // The 3000 bytes written to the pipe's write end stand for app traffic, and the screen
        // must show them as the substring "↑ 3 КБ".
        ShadowVpnBuilder.appTraffic!!.apply { write(ByteArray(3000)); flush() }
        shows("↑ 3 КБ")
        scenario.onActivity { TestDevice.screenshot(it, "local-tv-active") }
        // While Active the rain falls at full speed: some tens of pixels in a second.
        val before = rainRows()
        compose.mainClock.advanceTimeBy(1_000)
        val after = rainRows()
        // maxBy returns the best-aligning shift itself, not its count, so this asserts that the
        // rain moved more than 10 px. Rows lit at y before and at y+40 after give shift 40, which
        // passes. A still screen aligns best at 0 and fails, and so does an empty set, where every
        // count is 0.
        assertTrue((0..150).maxBy { shift -> before.count { it + shift in after } } > 10)
    }

    /** The screen rows that the rain lights in two of its columns of speed 1 (at x 0 and 83), left of the panel. */
    private fun rainRows(): Set<Int> {
        val shot = BitmapFactory.decodeFile(TestDevice.screenshot(activity(), "local-tv-rain").path)
        // Rows above y 100 are skipped; a pixel counts as lit when its green exceeds its red by
        // more than 21.
        return (100 until shot.height).filter { y ->
            ((0 until 14) + (83 until 97)).any { x -> shot.getPixel(x, y).let { Color.green(it) - Color.red(it) > 21 } }
        }.toSet()
    }

    @Test
    fun startWithoutYouTubeSaysSo() {
        TestDevice.installEngine()
        open()
        shows("YouTube не установлен")
    }

    @Test
    fun startWithAnEngineThatExitsEndsInError() {
        TestDevice.installEngine(relays = false)
        open("com.google.android.youtube")
        shows("Ошибка локального режима")
    }

    @Test
    fun startWhereNoStrategyReachesYouTubeEndsInNoStrategy() {
        // An empty file given to installEngine as its hostsFile; parentFile.mkdirs lets writeText
        // succeed where target/device does not exist yet.
        val blind = File("target/device/no-hosts").apply { parentFile.mkdirs(); writeText("") }
        TestDevice.installEngine(hostsFile = blind.absolutePath)
        open("com.google.android.youtube")
        shows("YouTube недоступен")
        val state = model().state.value!!
        assertEquals(Phase.NoStrategy, state.phase)
        assertEquals(ProbeFailure.Socks, state.probe!!.detail)
    }

    @Test
    fun cancelWhileStartingAndStopWhileActiveReturnToIdle() {
        TestDevice.installEngine()
        val running = open("com.google.android.youtube")
        press(running, "Отменить запуск")
        // Cancelling mid-start must bring the phase back to Idle before the second START, which
        // repeats open's consent and delivery steps.
        TestDevice.waitUntil { model().state.value?.phase == Phase.Idle }
        press(running, "СТАРТ")
        TestDevice.answerSystemScreen(activity())
        TestDevice.deliverStarts(running)
        press(running, "СТОП")
        TestDevice.waitUntil { model().state.value?.phase == Phase.Idle }
    }

    @Test
    fun retryVariantMovesToTheNextUntriedStrategy() {
        TestDevice.installEngine()
        val running = open("com.google.android.youtube.tv")
        shows("YouTube отвечает")
        assertEquals(LocalStrategy.MultiSplit, model().state.value!!.strategy)
        press(running, "Другой вариант")
        TestDevice.waitUntil { model().state.value?.strategy == LocalStrategy.MultiSplitTcp && model().state.value?.phase == Phase.Active }
        press(running, "СТОП")
        TestDevice.waitUntil { model().state.value?.phase == Phase.Idle }
        // A retry from a client still bound after the stop leaves no notification behind.
        model().retry()
        TestDevice.deliverStarts(running)
        TestDevice.waitUntil { shadowOf(running).isForegroundStopped }
        assertEquals(Phase.Idle, model().state.value?.phase)
    }

    @Test
    fun foregroundNotificationOpensTheTvScreen() {
        TestDevice.installEngine()
        val running = open("com.google.android.youtube.tv")
        val notification = shadowOf(running).lastForegroundNotification
        assertEquals(LocalTvActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    /** Publishes a local update on the stand-in: its manifest, and the APK unless none is given. */
    private fun publish(versionCode: Int, versionName: String, apk: File? = null, sha256: String? = null) {
        val dir = File(TestDevice.standIn(), "updates.example/shift-vpn").apply { mkdirs() }
        apk?.copyTo(File(dir, "shift-local.apk"), overwrite = true)
        // Without an APK, the manifest still gets a size of 1 and a 64-character digest, the
        // length of a hex SHA-256. An explicit sha256 always wins over the APK's own.
        val release = TestRelease(versionCode, versionName, TestDevice.app.packageName,
            "https://updates.example/shift-vpn/shift-local.apk", apk?.length() ?: 1, sha256 ?: apk?.let(TestDevice::sha256) ?: "0".repeat(64))
        File(dir, "local.json").writeText(Gson().toJson(release))
    }

    @Test
    fun updateDownloadsACheckedApkAndOpensTheInstaller() {
        TestDevice.signInstalledApp()
        // With installs from this app refused, the update flow must first open the unknown-sources
        // settings screen.
        shadowOf(TestDevice.app.packageManager).setCanRequestPackageInstalls(false)
        publish(4000039, "1.10.23", TestDevice.releaseApk(4000039, "1.10.23"))
        service = TestDevice.directService()
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(LocalTvActivity::class.java)
        // onNodeWithText looks its node up only at the click, so the shows inside also waits for
        // the text first.
        compose.onNodeWithText("Обновление · 1.10.22").also { shows("Обновление") }.performClick()
        shows("Доступна версия 1.10.23")
        compose.onNodeWithText("Скачать").performClick()
        shows("Установить")
        // The installer needs the user's leave to install from this app first.
        TestDevice.waitUntil {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(activity()).peekNextStartedActivityForResult()?.intent?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
        }
        shadowOf(activity().packageManager).setCanRequestPackageInstalls(true)
        TestDevice.answerSystemScreen(activity(), Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        var install: Intent? = null
        TestDevice.waitUntil {
            compose.mainClock.advanceTimeBy(100)
            // Draws started activities until none is left and keeps the first VIEW intent,
            // dropping any others ahead of it.
            install = generateSequence { shadowOf(activity()).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        // The APK must be offered as a content URI from the app's own "packageName.updates"
        // authority, with the APK MIME type.
        assertEquals("content", install!!.data!!.scheme)
        assertEquals("${TestDevice.app.packageName}.updates", install!!.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install!!.type)
    }

    @Test
    fun updateCheckShowsCurrentForTheSameVersion() {
        publish(4000038, "1.10.22")
        service = TestDevice.directService()
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(LocalTvActivity::class.java)
        // Publishing the same 4000038 and 1.10.22 must give the up-to-date message instead of an
        // offer.
        compose.onNodeWithText("Версия 1.10.22").also { shows("Версия 1.10.22") }.performClick()
        shows("Установлена последняя версия")
    }

    @Test
    fun updateWithAWrongChecksumEndsInError() {
        TestDevice.signInstalledApp()
        // A well-formed 64-character digest other than the APK's, so the download must end in the
        // error text.
        publish(4000039, "1.10.23", TestDevice.releaseApk(4000039, "1.10.23"), sha256 = "ab".repeat(32))
        service = TestDevice.directService()
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(LocalTvActivity::class.java)
        compose.onNodeWithText("Обновление · 1.10.22").also { shows("Обновление") }.performClick()
        compose.onNodeWithText("Скачать").also { shows("Скачать") }.performClick()
        shows("Не удалось обновить")
    }
}
