/*
 * Checks the settings screen's pure decisions and TvPairingClient against StandInServer: how
 * scanned text is classified, when a paired link is accepted, which links pass validLink, and how
 * create, poll and cancel treat the server's answers. The helpers are called directly with fixed
 * input, and the last test runs the suspend calls inside runBlocking.
 */
package com.belvetec.ang.ui.settings

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.TestDevice
import com.belvetec.ang.handler.TvPairingClient
import com.belvetec.ang.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the settings rest on: what a scanned text is, when a paired link counts, the pairing server's answers. */
@RunWith(AndroidJUnit4::class)
class SettingsRulesTest {
    @Test
    fun scannedTextIsAServerASubscriptionOrNothing() {
        assertEquals(ConnectionQrKind.Server, classifyConnectionQr("VLESS://id@host:443"))
        // The scheme decides on its own: a server scheme matches in any letter case, and the rest
        // need not parse as a URI.
        assertEquals(ConnectionQrKind.Server, classifyConnectionQr("ss://not a uri"))
        assertEquals(ConnectionQrKind.Subscription, classifyConnectionQr("https://sub.example/x"))
        // Only a single-line https link with a host is a subscription; plain http, a missing host
        // and two lines are all invalid.
        listOf("", "http://sub.example/x", "https:///x", "https://a.example/x\nhttps://b.example", "just text").forEach {
            assertEquals(it, ConnectionQrKind.Invalid, classifyConnectionQr(it))
        }
    }

    @Test
    fun aPairedLinkCountsOnlyWhenItsOwnImportWentThroughOrWaits() {
        val state = ShiftRoutingUiState(useBuiltInRouting = true, url = "", ruleCount = 0, updatedAt = null, clientUrl = "https://sub.example/a")
        assertTrue(pairingImportAccepted(state.copy(clientUpdateSucceeded = true), "https://sub.example/a"))
        assertTrue(pairingImportAccepted(state.copy(clientLinkPending = true), "https://sub.example/a"))
        // An import that failed, or one for a URL other than clientUrl, is not accepted.
        assertFalse(pairingImportAccepted(state.copy(clientUpdateSucceeded = false), "https://sub.example/a"))
        assertFalse(pairingImportAccepted(state.copy(clientUpdateSucceeded = true), "https://sub.example/b"))
        assertFalse(canImportConnection(state.copy(clientUpdating = true)))
    }

    @Test
    fun pairedLinksMustBePlainHttps() {
        assertTrue(TvPairingClient.validLink("https://sub.example/a?b=c"))
        // Plain http, userinfo, spaces, no host, control characters and the empty string are each
        // rejected.
        listOf("http://sub.example/a", "https://user@sub.example/a", "https://sub.example/a b", "https://", "https://sub.example/\u0001", "").forEach {
            assertFalse(it, TvPairingClient.validLink(it))
        }
    }

    @Test
    fun pairingAnswersAreChecked() = runBlocking {
        TestDevice.standIn()
        StandInServer.pairingSeconds = 500
        // A 500-second lifetime from the server is rejected with IllegalArgumentException, while
        // 120 passes.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { TvPairingClient.create() } }
        StandInServer.pairingSeconds = 120
        val session = TvPairingClient.create()
        // null means no link has arrived yet.
        assertNull(TvPairingClient.poll(session))
        StandInServer.pairings.values.single { it.secret == session.secret }.link = "http://sub.example/plain"
        // A link on the server that isn't https fails the poll instead of being returned.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { TvPairingClient.poll(session) } }
        TvPairingClient.cancel(session)
        // After cancel, poll on the same session throws Unavailable.
        assertThrows(TvPairingClient.Unavailable::class.java) { runBlocking { TvPairingClient.poll(session) } }
        // runBlocking returns its last expression and assertThrows returns the throwable, so Unit
        // keeps the test's return type Unit, as JUnit needs a void method.
        Unit
    }
}
