package com.belvetec.ang

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.ui.tv.LocalTvActivity
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The app's start, as a user launches it (README): each screen opens in Robolectric and leaves a
 * screenshot under target/screenshots/.
 */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun device() = TestDevice.newProcess()

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun localTvScreenOpensIdle() {
        TestDevice.directService()
        // The screen animates without end: the test's clock moves only when told to.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(LocalTvActivity::class.java).use { scenario ->
            compose.mainClock.advanceTimeBy(2_000)
            compose.onNodeWithText("SHIFT").assertExists()
            compose.onNodeWithText("СТАРТ").assertExists()
            compose.onNodeWithText("1.10.22", substring = true).assertExists()
            scenario.onActivity { println("screenshot -> " + TestDevice.screenshot(it, "local-tv").absolutePath) }
        }
    }

    @Test
    fun localTvScreenFinishesOnPhone() {
        ActivityScenario.launch(LocalTvActivity::class.java).use { scenario ->
            assertEquals(Lifecycle.State.DESTROYED, scenario.state)
        }
    }
}
