/*
 * Drives MainActivity under Robolectric through its main jobs: showing the imported servers,
 * choosing a route mode, picking a server in the footer, connecting and disconnecting, and opening
 * settings, both as a phone and in a television configuration. Tests that need servers first write
 * a subscription file and its headers under TestDevice.standIn() and import them through
 * DefaultProfilesManager. They then launch the activity with the Compose clock under manual
 * control. Helpers step that clock forward while polling for text, so screen state is only reached
 * by advancing time. The connection tests also create ShiftVpnService and hand it the starts the
 * screen triggers.
 */
package com.belvetec.ang.ui.main

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.belvetec.ang.TestDevice
import com.belvetec.ang.handler.DefaultProfilesManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.ShiftVpnService
import com.belvetec.ang.stubs.ShadowVpnBuilder
import com.belvetec.ang.ui.settings.SettingsActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen's jobs, from the phone launcher and, on a TV, the same launcher. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowVpnBuilder::class])
class MainScreenJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Built for every test but created only by the tests that connect; leave() destroys it either
     * way.
     */
    private val service = Robolectric.buildService(ShiftVpnService::class.java)

    @Before
    fun device() = TestDevice.newProcess()

    @After
    fun leave() {
        // A test that fails before open() never sets scenario, so it is closed only once
        // initialized.
        if (::scenario.isInitialized) scenario.close()
        service.destroy()
    }

    /** Servers imported through the data layer from a subscription on the stand-in; the first reaches the stand-in. */
    private fun importServers() {
        val dir = File(TestDevice.standIn(), "sub.example/main").apply { mkdirs() }
        // Each entry is "name@host". The host goes into a trojan URI and the name into its
        // fragment, where URLEncoder's + for a space becomes %20, as in the first server's name.
        File(dir, "servers").writeText(
            listOf("Нидерланды (Main)@sub.example", "Германия@de.example", "Финляндия@fi.example", "Швеция@se.example", "США@us.example", "Япония@jp.example")
                .joinToString("\n") { "trojan://pass@${it.substringAfter('@')}:443#${java.net.URLEncoder.encode(it.substringBefore('@'), "UTF-8").replace("+", "%20")}" },
        )
        // 1048576 + 9437184 = 10485760 bytes, shown as 10.0 MB used out of 104857600, or 100.0 MB.
        File(dir, "servers.headers").writeText("subscription-userinfo: upload=1048576; download=9437184; total=104857600; expire=4102444800")
        assertTrue(DefaultProfilesManager.replaceClientSubscription("https://sub.example/main/servers"))
    }

    private fun open() {
        // With autoAdvance off, Compose time moves only when the test calls advanceTimeBy, and the
        // 2_500 ms step takes the screen past its boot overlay.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeBy(2_500)
    }

    private fun shows(text: String) = TestDevice.waitUntil {
        // Each poll moves the clock 100 ms so that animations and delayed state can land, and it
        // matches text by substring.
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun dpad(code: Int) {
        // Both the down and the up event are sent for each key, and then 200 ms let the focus move
        // settle.
        scenario.onActivity { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action -> it.dispatchKeyEvent(KeyEvent(action, code)) } }
        compose.mainClock.advanceTimeBy(200)
    }

    /**
     * nextStartedActivity takes the oldest recorded start off Robolectric's queue, so each call
     * checks one launch; the activity itself is not run.
     */
    private fun settingsOpened() = assertEquals(SettingsActivity::class.java.name, shadowOf(TestDevice.app).nextStartedActivity.component!!.className)

    @Test
    fun mainScreenOpensPastTheBootOverlay() {
        importServers()
        open()
        shows("ОТКЛЮЧЕНО")
        // The placeholder text must be gone once the main screen shows.
        assertTrue(compose.onAllNodes(hasText("Команды будут позже.")).fetchSemanticsNodes().isEmpty())
        listOf("УМНЫЙ", "ВЕСЬ ТРАФИК", "ПОДКЛЮЧИТЬ", "Нидерланды").forEach { compose.onNodeWithText(it).assertExists() }
        scenario.onActivity { TestDevice.screenshot(it, "main") }
    }

    @Test
    fun routeChoiceIsStoredAndTyped() {
        importServers()
        open()
        compose.onNodeWithText("ВЕСЬ ТРАФИК").performClick()
        shows("Весь трафик идёт через сервер")
        // The default passed here is true, so reading false proves the choice was written; the
        // check after the smart mode passes false for the same reason.
        assertFalse(MmkvManager.decodeSettingsBool(ShiftVpnService.PREF_SMART_ROUTING, true))
        compose.onNodeWithText("УМНЫЙ").performClick()
        shows("Умный режим")
        assertTrue(MmkvManager.decodeSettingsBool(ShiftVpnService.PREF_SMART_ROUTING, false))
    }

    @Test
    fun footerListsOtherServersAndSelectsOne() {
        importServers()
        open()
        compose.onNodeWithText("Нидерланды").performClick()
        shows("Германия")
        listOf("Финляндия", "Швеция", "США").forEach { compose.onNodeWithText(it).assertExists() }
        // The list holds the second to fifth servers, and the sixth one written by importServers()
        // is not shown.
        assertTrue(compose.onAllNodes(hasText("Япония")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Германия").performClick()
        shows("Германия")
        // Index 1 is the second line written by importServers(), the server just tapped.
        val germany = MmkvManager.decodeServerList(DefaultProfilesManager.SUBSCRIPTION_GUID)[1]
        assertEquals(germany, MmkvManager.getSelectServer())
    }

    @Test
    fun withoutServersTheFooterOpensSettings() {
        open()
        // No servers were imported, so the footer offers adding a connection, and also waits for
        // that text before the click.
        compose.onNodeWithText("Добавить подключение").also { shows("Добавить подключение") }.performClick()
        settingsOpened()
    }

    @Test
    fun connectGoesConnectedWithStatsAndDisconnects() {
        importServers()
        val running = service.create().get()
        open()
        compose.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        // The connecting label is awaited only after the activity's system screen is answered and
        // the starts are delivered to running.
        scenario.onActivity { TestDevice.answerSystemScreen(it) }
        TestDevice.deliverStarts(running)
        shows("ПОДКЛЮЧЕНИЕ")
        // Bytes are written into ShadowVpnBuilder.appTraffic before the connected label and the
        // traffic readout are awaited.
        ShadowVpnBuilder.appTraffic!!.apply { write(ByteArray(4096)); flush() }
        shows("ПОДКЛЮЧЕНО")
        // 10.0 MB is the upload plus download from the headers written by importServers().
        shows("Использовано 10.0 MB")
        // The location in the readout, and the server in the footer.
        assertEquals(2, compose.onAllNodes(hasText("Нидерланды")).fetchSemanticsNodes().size)
        shows("↑ ")
        scenario.onActivity { TestDevice.screenshot(it, "main-connected") }
        compose.onNodeWithText("ОТКЛЮЧИТЬ").performClick()
        // Disconnecting also goes through deliverStarts before the running flag in
        // ShiftVpnService.state is checked.
        TestDevice.deliverStarts(running)
        shows("ОТКЛЮЧЕНО")
        assertFalse(ShiftVpnService.state.value.running)
    }

    @Test
    fun gearOpensSettings() {
        open()
        compose.onNodeWithContentDescription("Настройки").performClick()
        settingsOpened()
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun televisionHomeChoosesServerConnectsAndOpensSettings() {
        importServers()
        val running = service.create().get()
        // A TV has no touch mode: its D-pad moves the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        open()
        shows("Быстрый и свободный интернет")
        // Focus is placed on Connect so that the D-pad moves start from a known node.
        compose.onNodeWithText("Подключить").requestFocus()
        // Down from Connect reaches the server picker, and the centre key opens it.
        dpad(KeyEvent.KEYCODE_DPAD_DOWN)
        compose.onNodeWithText("Нидерланды").assertIsFocused()
        dpad(KeyEvent.KEYCODE_DPAD_CENTER)
        shows("Германия")
        compose.onNodeWithText("Германия").performClick()
        shows("Подключить")
        assertEquals(MmkvManager.decodeServerList(DefaultProfilesManager.SUBSCRIPTION_GUID)[1], MmkvManager.getSelectServer())
        // Tapping the now selected server reopens the list, and the first server is chosen back.
        compose.onNodeWithText("Германия").performClick()
        shows("Нидерланды")
        compose.onNodeWithText("Нидерланды").performClick()
        // The all-traffic node is found first; the test then waits for the restored server name
        // before tapping it.
        compose.onNodeWithText("Весь трафик").also { shows("Нидерланды") }.performClick()
        shows("Весь трафик идёт через сервер")
        compose.onNodeWithText("Подключить").performClick()
        scenario.onActivity { TestDevice.answerSystemScreen(it) }
        TestDevice.deliverStarts(running)
        shows("ПОДКЛЮЧЕНО")
        scenario.onActivity { TestDevice.screenshot(it, "main-tv") }
        compose.onNodeWithText("Настройки").performClick()
        settingsOpened()
    }
}
