package ru.pritaren.shiftdirect

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.TestDevice
import com.belvetec.ang.stubs.ShadowVpnBuilder
import com.belvetec.ang.ui.tv.LocalTvActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The TV local mode's jobs, run from LocalTvActivity as the app joins them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = [ShadowVpnBuilder::class])
class LocalTvJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shows(text: String) = TestDevice.waitUntil {
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodesWithTextCount(text) > 0
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size

    @Test
    fun startReachesActiveForTheYouTubeAppsOnly() {
        TestDevice.standIn()
        TestDevice.install("com.google.android.youtube.tv")
        TestDevice.installEngine()
        val service = TestDevice.directService()
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(LocalTvActivity::class.java).use { scenario ->
            shows("СТАРТ")
            compose.onNodeWithText("СТАРТ").performClick()
            scenario.onActivity { TestDevice.answerVpnConsent(it) }
            TestDevice.deliverStarts(service.get())
            shows("YouTube отвечает")
            assertEquals(listOf("com.google.android.youtube.tv"), ShadowVpnBuilder.allowedApplications)
            ShadowVpnBuilder.appTraffic!!.apply { write(ByteArray(3000)); flush() }
            shows("↑ 3 КБ")
            scenario.onActivity { TestDevice.screenshot(it, "local-tv-active") }
        }
        service.destroy()
    }
}
