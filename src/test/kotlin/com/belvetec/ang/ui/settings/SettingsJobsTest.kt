/*
 * Drives SettingsActivity under Robolectric through the settings jobs: importing a subscription
 * from a typed or scanned link, pairing a television with a phone, updating routing rules from a
 * link or a file, and opening the app chooser, update and routing screens. Before each test, a
 * subscription file holding serverLink and its usage headers is written under
 * TestDevice.standIn(), and StandInServer gets a 120-second pairing lifetime. Results are read
 * from screen text through polling, from stored settings through MmkvManager,
 * DefaultProfilesManager and SettingsManager, and from activity starts recorded by Robolectric.
 * Screens opened through intents are checked as recorded starts, and when their own behaviour is
 * tested they are launched separately.
 */
package com.belvetec.ang.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.TestDevice
import com.belvetec.ang.handler.DefaultProfilesManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.stubs.StandInServer
import com.belvetec.ang.ui.checkupdate.CheckUpdateActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings jobs, on the settings screen that the main screen's gear opens. */
@RunWith(AndroidJUnit4::class)
class SettingsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<SettingsActivity>
    /**
     * A single trojan server whose name is percent-encoded in the fragment; the client file serves
     * it, and scanning it adds one server.
     */
    private val serverLink = "trojan://pass@sub.example:443#%D0%93%D0%B5%D1%80%D0%BC%D0%B0%D0%BD%D0%B8%D1%8F"

    @Before
    fun device() {
        TestDevice.newProcess()
        // Set before every test because tvPairingExpiresOffersRetryAndEndsWithTheScreen shortens
        // it.
        StandInServer.pairingSeconds = 120
        val dir = File(TestDevice.standIn(), "sub.example/settings").apply { mkdirs() }
        File(dir, "client").writeText(serverLink)
        // Same usage as on the main screen: 10.0 MB used of 100.0 MB.
        File(dir, "client.headers").writeText("subscription-userinfo: upload=1048576; download=9437184; total=104857600; expire=4102444800")
    }

    @After
    fun leave() {
        if (::scenario.isInitialized) scenario.close()
    }

    private fun open() {
        scenario = ActivityScenario.launch(SettingsActivity::class.java)
    }

    private fun shows(text: String) = TestDevice.waitUntil {
        // Lets Compose settle before each check, and matches by substring for texts followed by
        // changing values such as "Код: ".
        compose.waitForIdle()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Requiring a click action skips plain labels with the same text, and scrolling first brings
     * lower items of the list into view.
     */
    private fun press(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun typeLinkAndSave(link: String) {
        // The field is found by its label text together with a set-text action.
        compose.onNode(hasSetTextAction() and hasText("Ссылка доступа")).performScrollTo().performTextInput(link)
        press("Сохранить")
    }

    /**
     * Reads and removes the oldest start recorded by Robolectric; the opened activity itself is
     * not run.
     */
    private fun opened(activity: Class<*>) = assertEquals(activity.name, shadowOf(TestDevice.app).nextStartedActivity.component!!.className)

    @Test
    fun accessLinkImportsTheSubscriptionAndShowsItsUsage() {
        open()
        typeLinkAndSave("https://sub.example/settings/client")
        shows("Подключение добавлено")
        shows("Использовано 10.0 MB из 100.0 MB")
        assertEquals("https://sub.example/settings/client", DefaultProfilesManager.clientSubscriptionUrl())
        // The client file holds one line, so one server lands under SUBSCRIPTION_GUID.
        assertEquals(1, MmkvManager.decodeServerList(DefaultProfilesManager.SUBSCRIPTION_GUID).size)
    }

    @Test
    fun badAndUnreachableLinksSaySo() {
        open()
        typeLinkAndSave("not a link")
        shows("Не удалось добавить подключение")
        // Clearing the field keeps the second link from being typed after the first.
        compose.onNodeWithContentDescription("Очистить").performClick()
        // This path has no file, so the import fails but the link is kept as pending.
        typeLinkAndSave("https://sub.example/settings/missing")
        shows("Ссылка сохранена")
        assertEquals("https://sub.example/settings/missing", DefaultProfilesManager.pendingClientSubscriptionUrl())
    }

    @Test
    fun scannedLinksAreClassifiedAndImported() {
        open()
        // Each scan taps the scan button and answers the launched SCAN_ACTION screen with the text
        // in SCAN_RESULT.
        fun scan(text: String) {
            press("Сканировать QR-код")
            scenario.onActivity { TestDevice.answerSystemScreen(it, SettingsActivity.SCAN_ACTION, Intent().putExtra(SettingsActivity.SCAN_RESULT, text)) }
        }
        scan(serverLink)
        shows("Сервер добавлен")
        // A lone server goes to SCANNED_SERVER_GROUP, not to the subscription group.
        assertEquals(1, MmkvManager.decodeServerList(DefaultProfilesManager.SCANNED_SERVER_GROUP).size)
        scan("https://sub.example/settings/client")
        shows("Подключение добавлено")
        // Two lines are not one link, so nothing is added.
        scan("hello\nworld")
        shows("Не удалось добавить подключение")
    }

    /** The phone's side: the link entered on the phone page for the session that the TV shows. */
    private fun sendFromPhone(link: String) {
        // single() fails unless exactly one pairing exists, which is why the TV tests clear the
        // pairings first.
        val (id, session) = StandInServer.pairings.entries.single().let { it.key to it.value }
        // The link is URL-encoded because it travels as one form field beside the session id and
        // code.
        val form = "s=$id&code=${session.code}&link=" + URLEncoder.encode(link, "UTF-8")
        val phone = URL("https://pair.example/shift-vpn/pair/").openConnection() as HttpURLConnection
        phone.requestMethod = "POST"
        phone.doOutput = true
        phone.outputStream.use { it.write(form.toByteArray()) }
        assertEquals(200, phone.responseCode)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tvPairingImportsTheLinkFromThePhoneAndAcknowledges() {
        StandInServer.pairings.clear()
        open()
        press("Подключить через телефон")
        shows("Код: ")
        shows("Осталось ")
        val session = StandInServer.pairings.values.single()
        // The code is shown in groups of three joined by spaces, so a code "abcdef" reads "abc
        // def".
        compose.onNodeWithText("Код: ${session.code.chunked(3).joinToString(" ")}").assertExists()
        scenario.onActivity { TestDevice.screenshot(it, "settings-tv-pairing") }
        sendFromPhone("https://sub.example/settings/client")
        // The import message is expected only once the server-side session has reached "done".
        TestDevice.waitUntil { session.state == "done" }
        shows("Подключение добавлено")
        assertEquals("https://sub.example/settings/client", DefaultProfilesManager.clientSubscriptionUrl())
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tvPairingExpiresOffersRetryAndEndsWithTheScreen() {
        StandInServer.pairings.clear()
        // A 2-second lifetime makes the session expire while the screen waits.
        StandInServer.pairingSeconds = 2
        open()
        press("Подключить через телефон")
        shows("Время сеанса истекло")
        // Restored before Retry so that the new session lasts long enough to show its code.
        StandInServer.pairingSeconds = 120
        compose.onNodeWithText("Повторить").performClick()
        shows("Код: ")
        // After the screen drops to CREATED, the test waits until no pairing's expiresAt lies in
        // the future, so leaving the screen must end the live session.
        scenario.moveToState(Lifecycle.State.CREATED)
        TestDevice.waitUntil { StandInServer.pairings.values.none { it.expiresAt > System.currentTimeMillis() } }
    }

    @Test
    fun rulesUpdateFromALinkAndFromAFile() {
        // Two rule lines under [Rule], DOMAIN-SUFFIX and FINAL, give the count of 2 awaited below.
        File(TestDevice.standIn(), "rules.example/shift-vpn/custom.conf").apply { parentFile.mkdirs() }
            .writeText("[Rule]\nDOMAIN-SUFFIX,ru,DIRECT\nFINAL,PROXY")
        open()
        // Picks the clickable, toggleable node that doesn't carry the built-in rules text.
        compose.onNode(hasText("Встроенные правила").not() and hasClickAction() and androidx.compose.ui.test.isToggleable()).performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Ссылка на правила")).performScrollTo().performTextInput("https://rules.example/shift-vpn/custom.conf")
        press("Обновить правила")
        shows("Загружено правил: 2")
        shows("Обновлено ")
        // Written under target/device on the host file system and handed to the activity as a file
        // Uri.
        val file = File("target/device/rules.json").absoluteFile.apply { parentFile.mkdirs() }
        file.writeText("""[
  {"id":"1","remarks":"a","domain":["domain:a.example"],"outboundTag":"proxy"},{"id":"2","remarks":"b","ip":["10.0.0.0/8"],"outboundTag":"direct"},{"id":"3","remarks":"c","port":"443","outboundTag":"block"}
]""")
        press("Выбрать файл с правилами")
        scenario.onActivity { TestDevice.answerSystemScreen(it, Intent.ACTION_OPEN_DOCUMENT, Intent().setData(Uri.fromFile(file))) }
        shows("Загружено правил: 3")
        // Only the three JSON entries remain, in file order.
        assertEquals(listOf("a", "b", "c"), SettingsManager.routingRulesets().map { it.remarks })
    }

    @Test
    fun appChooserKeepsTheChosenApps() {
        open()
        press("Приложения в обход VPN")
        opened(PerAppProxyActivity::class.java)
        // The package is installed after the chooser was requested, and the chooser is then
        // launched directly, since Robolectric only records the start.
        TestDevice.install("org.example.bank")
        ActivityScenario.launch(PerAppProxyActivity::class.java).use {
            shows("org.example.bank")
            compose.onNodeWithText("org.example.bank").performClick()
            compose.waitForIdle()
        }
        // The key must hold a set that contains the tapped package.
        assertTrue("org.example.bank" in MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")!!)
    }

    @Test
    fun updateButtonOpensTheUpdateScreen() {
        open()
        press("Проверить обновления")
        opened(CheckUpdateActivity::class.java)
    }

    @Test
    fun advancedRoutingListsTheStoredRulesets() {
        // Stored before opening, so the routing screen lists this one ruleset.
        SettingsManager.resetRoutingRulesets("""[{"remarks":"Россия","domain":["geosite:ru"],"outboundTag":"direct"}]""")
        open()
        compose.onNode(hasText("Правила маршрутизации") and hasClickAction()).performScrollTo().performClick()
        opened(RoutingRulesetsActivity::class.java)
        ActivityScenario.launch(RoutingRulesetsActivity::class.java).use {
            // The entry shows its remarks, an arrow and its outboundTag, together with its domain
            // list.
            shows("Россия → direct")
            shows("geosite:ru")
        }
    }
}
