package com.belvetec.ang.ui.checkupdate

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.TestDevice
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.handler.WebsiteUpdate
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The app update screen and the rules of its manifest and download. */
@RunWith(AndroidJUnit4::class)
class CheckUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val apkBytes = "a new version of the app".toByteArray()
    private val updates get() = File(TestDevice.standIn(), "updates.example/shift-vpn")

    @Before
    fun device() {
        TestDevice.newProcess()
        updates.mkdirs()
        // This is the APK that the manifest's default apkUrl points to.
        File(updates, "ShiftVPN-1.10.23.apk").writeBytes(apkBytes)
    }

    @After
    fun clear() {
        File(updates, "update.json").delete()
    }

    /**
     * By default the manifest's checksum and size match the served APK, so a test breaks only the
     * field it overrides.
     */
    private fun manifest(versionCode: Int, sha256: String = TestDevice.sha256(File(updates, "ShiftVPN-1.10.23.apk")), size: Int = apkBytes.size,
                         url: String = "https://updates.example/shift-vpn/ShiftVPN-1.10.23.apk") =
        """{"versionCode":$versionCode,"versionName":"1.10.23","apkUrl":"$url","sha256":"$sha256","sizeBytes":$size,"releaseNotes":"Быстрее подключение","required":false}"""

    /**
     * Polls until some node contains the text, letting the device clock run between tries.
     */
    private fun shows(text: String) = TestDevice.waitUntil { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun newerVersionShowsItsNotesAndDownloadsToTheInstaller() {
        File(updates, "update.json").writeText(manifest(4000039))
        // With installs from this app not yet allowed, the download must first send the user to
        // system settings.
        shadowOf(TestDevice.app.packageManager).setCanRequestPackageInstalls(false)
        ActivityScenario.launch(CheckUpdateActivity::class.java).use { scenario ->
            shows("Быстрее подключение")
            compose.onNodeWithText("Доступна новая версия 1.10.23").assertExists()
            compose.onNodeWithText("Скачать").performClick()
            // First the user allows installs from this app in the system settings, then comes back.
            TestDevice.waitUntil { compose.waitForIdle(); shadowOf(TestDevice.app).peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
            // Takes the settings intent off the queue so the next started activity is the
            // installer's.
            shadowOf(TestDevice.app).nextStartedActivity
            scenario.onActivity { shadowOf(it.packageManager).setCanRequestPackageInstalls(true) }
            // Pausing and resuming stands for the user coming back from settings, which triggers
            // the install.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            val install = shadowOf(TestDevice.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The APK is offered through the app's own content authority, and its bytes must match
            // the served file.
            assertEquals("${TestDevice.app.packageName}.cache", install.data!!.authority)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals(apkBytes.toList(), TestDevice.app.contentResolver.openInputStream(install.data!!)!!.readBytes().toList())
            scenario.onActivity { TestDevice.screenshot(it, "check-update") }
        }
    }

    @Test
    fun sameVersionIsUpToDate() {
        // In manifestRules the current code is 4000038, so an equal version means no update.
        File(updates, "update.json").writeText(manifest(4000038))
        ActivityScenario.launch(CheckUpdateActivity::class.java).use { shows("У вас последняя версия") }
    }

    @Test
    fun badManifestsAndApksEndInTheErrorText() {
        // The three manifests break one rule each: a foreign host, a zero size and a malformed
        // checksum. Each ends in the error text before any download.
        for (bad in listOf(manifest(4000039, url = "https://elsewhere.example/shift-vpn/a.apk"), manifest(4000039, size = 0), manifest(4000039, sha256 = "zz"))) {
            File(updates, "update.json").writeText(bad)
            ActivityScenario.launch(CheckUpdateActivity::class.java).use { shows("Не удалось проверить") }
        }
        // A well-formed but wrong checksum passes the manifest check. The screen offers the
        // download, and the mismatch surfaces only after the download.
        File(updates, "update.json").writeText(manifest(4000039, sha256 = "ab".repeat(32)))
        ActivityScenario.launch(CheckUpdateActivity::class.java).use {
            shows("Скачать")
            compose.onNodeWithText("Скачать").performClick()
            shows("Не удалось проверить")
        }
    }

    @Test
    fun manifestRules() {
        // The uppercase checksum is accepted and stored in lowercase.
        val update = UpdateCheckerManager.parseManifest(manifest(4000039, sha256 = "AB".repeat(32)), 4000038)
        assertTrue(update.hasUpdate)
        assertEquals("ab".repeat(32), update.sha256)
        assertEquals("Быстрее подключение", update.releaseNotes)
        assertFalse(UpdateCheckerManager.parseManifest(manifest(4000038), 4000038).hasUpdate)
        // Refused: non-JSON, version code 0, a size of 300 shl 20 bytes (314,572,800), and a
        // checksum only two characters long.
        listOf("not json", manifest(0), manifest(4000039, size = 300 shl 20), manifest(4000039, sha256 = "ab")).forEach { bad ->
            assertThrows(bad, IllegalArgumentException::class.java) { UpdateCheckerManager.parseManifest(bad, 4000038) }
        }
        // The host comparison ignores case.
        UpdateCheckerManager.validateDownloadUrl("https://UPDATES.example/shift-vpn/a.apk")
        // Each URL breaks one rule: plain http, a longer host, user info, a query, another path,
        // or a non-APK name.
        listOf("http://updates.example/shift-vpn/a.apk", "https://updates.example.evil/shift-vpn/a.apk", "https://u@updates.example/shift-vpn/a.apk",
            "https://updates.example/shift-vpn/a.apk?v=2", "https://updates.example/other/a.apk", "https://updates.example/shift-vpn/a.zip").forEach { bad ->
            assertThrows(bad, IllegalArgumentException::class.java) { UpdateCheckerManager.validateDownloadUrl(bad) }
        }
    }

    @Test
    fun downloadKeepsOnlyAnApkOfTheDeclaredSizeAndChecksum() = runBlocking {
        val good = UpdateCheckerManager.parseManifest(manifest(4000039), 4000038)
        val apk = UpdateCheckerManager.download(TestDevice.app, good)
        assertEquals(apkBytes.toList(), apk.readBytes().toList())
        for (bad in listOf(good.copy(sizeBytes = apkBytes.size + 1L), good.copy(sizeBytes = apkBytes.size - 1L), good.copy(sha256 = "ab".repeat(32)))) {
            assertThrows(IllegalArgumentException::class.java) { runBlocking { UpdateCheckerManager.download(TestDevice.app, bad) } }
            // After each rejected download, the updates cache folder is empty, with no partial or
            // wrong file kept.
            assertEquals(emptyList<String>(), File(TestDevice.app.cacheDir, "updates").list()!!.toList())
        }
        // A missing file on the server also ends in IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { UpdateCheckerManager.download(TestDevice.app, good.copy(apkUrl = "https://updates.example/shift-vpn/missing.apk")) } }
        // Makes runBlocking return Unit; otherwise the method would return assertThrows'
        // Throwable, and JUnit needs void test methods.
        Unit
    }
}
