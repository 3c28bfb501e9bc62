/*
 * Checks the rules behind the local mode: DirectPolicy's access check, strategy order and engine
 * arguments; LocalAccessProbe's status parsing, failure naming and SOCKS5 request; and
 * TestUpdateManager's release and download checks. Most tests call these helpers directly with
 * fixed data. The SOCKS5 test runs a one-connection peer on a loopback port in a background
 * thread. The download test feeds in-memory streams to the suspend copyChecked through
 * runBlocking.
 */
package ru.pritaren.shiftdirect

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.concurrent.thread

/** The rules that the local mode's jobs rest on: strategy choice, probing and update checks. */
@RunWith(AndroidJUnit4::class)
class LocalRulesTest {
    /**
     * Builds an Http-stage result that is ok exactly when code is 204.
     */
    private fun probe(host: String, code: Int) = ProbeResult(host, ProbeStage.Http, code == 204, code = code)

    @Test
    fun accessNeedsTwo204sFromEachHost() {
        // probeHosts is destructured into its first two hosts.
        val (a, b) = DirectPolicy.probeHosts
        // Two 204s from each of the two hosts confirm access; a single 200, four answers from one
        // host, or one round per host do not.
        assertTrue(DirectPolicy.confirmsAccess(listOf(probe(a, 204), probe(b, 204), probe(a, 204), probe(b, 204))))
        assertFalse(DirectPolicy.confirmsAccess(listOf(probe(a, 204), probe(b, 204), probe(a, 204), probe(b, 200))))
        assertFalse(DirectPolicy.confirmsAccess(listOf(probe(a, 204), probe(a, 204), probe(a, 204), probe(a, 204))))
        assertFalse(DirectPolicy.confirmsAccess(listOf(probe(a, 204), probe(b, 204))))
    }

    @Test
    fun strategiesRotateAndRetriesPreferTcpOnlyVariants() {
        // Without a start strategy the order equals strategies; with one, the order starts with
        // it, as listed below.
        assertEquals(DirectPolicy.strategies, DirectPolicy.orderedStrategies())
        assertEquals(
            listOf(LocalStrategy.TlsSplit, LocalStrategy.Oob, LocalStrategy.TcpOnly, LocalStrategy.MultiSplitTcp,
                LocalStrategy.MultiSplit, LocalStrategy.Baseline, LocalStrategy.Ipv4),
            DirectPolicy.orderedStrategies(LocalStrategy.TlsSplit),
        )
        // After a video failure the next try favours TCP-only variants: MultiSplit leads to
        // MultiSplitTcp, then TcpOnly, and once those three, or all strategies, have failed,
        // Baseline.
        assertEquals(LocalStrategy.MultiSplitTcp, DirectPolicy.nextForVideoFailure(setOf(LocalStrategy.MultiSplit)))
        assertEquals(LocalStrategy.TcpOnly, DirectPolicy.nextForVideoFailure(setOf(LocalStrategy.MultiSplitTcp)))
        assertEquals(LocalStrategy.Baseline,
            DirectPolicy.nextForVideoFailure(setOf(LocalStrategy.MultiSplit, LocalStrategy.MultiSplitTcp, LocalStrategy.TcpOnly)))
        assertEquals(LocalStrategy.Baseline, DirectPolicy.nextForVideoFailure(DirectPolicy.strategies.toSet()))
    }

    @Test
    fun startIsAllowedOnlyFromRestingPhasesAndOnlyForInstalledYouTubeApps() {
        // Only these four Phase values allow a start; every other phase refuses it.
        assertEquals(setOf(Phase.Idle, Phase.Error, Phase.MissingYouTube, Phase.NoStrategy), Phase.values().filter(DirectPolicy::mayStart).toSet())
        // Packages other than the YouTube app are dropped.
        assertEquals(listOf("com.google.android.youtube"), DirectPolicy.allowedPackages(setOf("com.google.android.youtube", "org.other")))
    }

    @Test
    fun engineArgumentsFollowTheStrategy() {
        val baseline = DirectPolicy.arguments("/engine", 1080)
        assertEquals(listOf("/engine", "-i", "127.0.0.1", "-p", "1080", "--timeout", "3", "--proto=udp"), baseline.take(8))
        assertFalse("-X" in baseline)
        val tcpOnly = DirectPolicy.arguments("/engine", 1080, LocalStrategy.TcpOnly)
        // TcpOnly swaps the UDP protocol flag for -X and -U.
        assertTrue("-X" in tcpOnly && "-U" in tcpOnly && "--proto=udp" !in tcpOnly)
        // MultiSplit passes --split eight times.
        assertEquals(8, DirectPolicy.arguments("/engine", 1080, LocalStrategy.MultiSplit).count { it == "--split" })
        assertEquals("--auto=none", tcpOnly.last())
        // Port 0 is rejected.
        assertThrows(IllegalArgumentException::class.java) { DirectPolicy.arguments("/engine", 0) }
        // The tunnel config holds a "socks5:" line and a port line indented by two spaces.
        assertTrue(DirectPolicy.tunnelConfig(4321).lines().containsAll(listOf("socks5:", "  port: 4321")))
    }

    @Test
    fun probeReadsOnlyAnHttp1StatusLine() {
        // A trailing \r is tolerated, while HTTP/2 and an empty line both give 0.
        assertEquals(204, LocalAccessProbe.responseStatus("HTTP/1.1 204 No Content\r"))
        assertEquals(204, LocalAccessProbe.responseStatus("HTTP/1.0 204"))
        assertEquals(0, LocalAccessProbe.responseStatus("HTTP/2 204"))
        assertEquals(0, LocalAccessProbe.responseStatus(""))
        // A 200 status line is not accepted by isHttpResponse.
        assertFalse(LocalAccessProbe.isHttpResponse("HTTP/1.1 200 OK"))
    }

    @Test
    fun probeFailuresAreNamedByCauseThenStage() {
        // An SSLException whose cause is a CertificateException.
        val certificate = SSLException("handshake", CertificateException("name"))
        // Naming order: an expired deadline gives Timeout over any cause, then the exception type
        // decides, and only other exceptions fall back to the stage, such as Socks for the Socks
        // stage, Http for an EOF in the Http stage and Other for an IOException at the Listener.
        assertEquals(ProbeFailure.Timeout, LocalAccessProbe.failure(ProbeStage.Tls, certificate, expired = true))
        assertEquals(ProbeFailure.Timeout, LocalAccessProbe.failure(ProbeStage.Http, SocketTimeoutException(), false))
        assertEquals(ProbeFailure.Socks, LocalAccessProbe.failure(ProbeStage.Tls, SocksReplyException(5), false))
        assertEquals(ProbeFailure.Certificate, LocalAccessProbe.failure(ProbeStage.Tls, certificate, false))
        assertEquals(ProbeFailure.Connect, LocalAccessProbe.failure(ProbeStage.Listener, ConnectException(), false))
        assertEquals(ProbeFailure.Tls, LocalAccessProbe.failure(ProbeStage.Http, SSLException("alert"), false))
        assertEquals(ProbeFailure.Socks, LocalAccessProbe.failure(ProbeStage.Socks, IllegalStateException(), false))
        assertEquals(ProbeFailure.Http, LocalAccessProbe.failure(ProbeStage.Http, java.io.EOFException(), false))
        assertEquals(ProbeFailure.Other, LocalAccessProbe.failure(ProbeStage.Listener, java.io.IOException(), false))
    }

    /** A SOCKS5 peer that checks the request for [host]:443 and answers with [reply]. */
    private fun socksPeer(host: String, reply: ByteArray): Int {
        // Port 0 asks the system for a free port, which is returned to the caller.
        val server = ServerSocket(0)
        // Serves exactly one connection, then closes the listener.
        thread {
            server.accept().use { peer ->
                val input = peer.getInputStream()
                // The SOCKS5 greeting is version 5, one method, method 0 for no authentication,
                // and the peer picks method 0.
                assertEquals(listOf(5, 1, 0), List(3) { input.read() })
                peer.getOutputStream().write(byteArrayOf(5, 0))
                // The request is 5 header bytes (version, command, reserved, address type, name
                // length), then the host name and a 2-byte port.
                val request = ByteArray(5 + host.length + 2).also { java.io.DataInputStream(input).readFully(it) }
                assertEquals(host, String(request, 5, host.length))
                // The port is big-endian: the high byte shifted left by 8, or'd with the low byte,
                // both masked with 0xff because Kotlin bytes are signed.
                assertEquals(443, (request[5 + host.length].toInt() and 0xff shl 8) or (request[6 + host.length].toInt() and 0xff))
                peer.getOutputStream().write(reply)
                // Blocks until the client sends more or closes, so the socket stays open while the
                // test reads after the reply.
                input.read()
            }
            server.close()
        }
        return server.localPort
    }

    @Test
    fun connectDomainAsksForTheHostByNameAndReadsTheReply() {
        // The reply carries a domain address (type 3, length 4, "host") and two port bytes, then
        // 42, which lies past the reply; reading 42 afterwards shows connectDomain consumed
        // exactly the reply.
        val ok = socksPeer("www.youtube.com", byteArrayOf(5, 0, 0, 3, 4) + "host".toByteArray() + byteArrayOf(1, -69, 42))
        Socket("127.0.0.1", ok).use { socket ->
            LocalAccessProbe.connectDomain(socket, "www.youtube.com", 443)
            assertEquals(42, socket.getInputStream().read())
        }
        // Reply field 5 with an all-zero IPv4 address; connectDomain raises SocksReplyException
        // carrying that code.
        val refused = socksPeer("youtubei.googleapis.com", byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0))
        Socket("127.0.0.1", refused).use { socket ->
            val error = assertThrows(SocksReplyException::class.java) { LocalAccessProbe.connectDomain(socket, "youtubei.googleapis.com", 443) }
            assertEquals(5, error.replyCode)
        }
        // An empty host fails with IllegalArgumentException even on an unconnected Socket, so the
        // check comes before any I/O.
        assertThrows(IllegalArgumentException::class.java) { LocalAccessProbe.connectDomain(Socket(), "", 443) }
    }

    private val body = "update".toByteArray()
    /**
     * A release whose size and lowercase hex SHA-256 match body, which is six bytes.
     */
    private val good = TestRelease(4000039, "1.10.23", "com.belvetec.ang", "https://updates.example/shift-vpn/shift-local.apk",
        body.size.toLong(), MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) })

    @Test
    fun releasesAreAcceptedOnlyForThisAppFromTheUpdateHost() {
        assertEquals(good, TestUpdateManager.validate(good))
        // The digest check ignores letter case, and validate returns the release unchanged.
        assertEquals(good.copy(sha256 = good.sha256.uppercase()), TestUpdateManager.validate(good.copy(sha256 = good.sha256.uppercase())))
        // Each copy breaks one rule: app id, version, size, digest format, or the download URL's
        // scheme, host, port, query, path prefix or an encoded dot segment.
        listOf(
            good.copy(applicationId = "org.other"), good.copy(versionCode = 0), good.copy(versionName = ""),
            good.copy(sizeBytes = 0), good.copy(sizeBytes = TestUpdateManager.MAX_BYTES + 1), good.copy(sha256 = "xyz"),
            good.copy(apkUrl = "http://updates.example/shift-vpn/a.apk"), good.copy(apkUrl = "https://evil.example/shift-vpn/a.apk"),
            good.copy(apkUrl = "https://updates.example:8443/shift-vpn/a.apk"), good.copy(apkUrl = "https://updates.example/shift-vpn/a.apk?x=1"),
            good.copy(apkUrl = "https://updates.example/other/a.apk"), good.copy(apkUrl = "https://updates.example/shift-vpn/%2e%2e/a.apk"),
        ).forEach { bad -> assertThrows(bad.toString(), IllegalArgumentException::class.java) { TestUpdateManager.validate(bad) } }
    }

    @Test
    fun copyCheckedKeepsOnlyBytesOfTheDeclaredSizeAndDigest() = runBlocking {
        val progress = mutableListOf<Int>()
        val out = ByteArrayOutputStream()
        // Each progress value is collected, and the last must be 100.
        TestUpdateManager.copyChecked(ByteArrayInputStream(body), out, good) { progress += it }
        assertEquals(body.toList(), out.toByteArray().toList())
        assertEquals(100, progress.last())
        assertThrows(IllegalArgumentException::class.java) {
            // One byte more than sizeBytes fails.
            runBlocking { TestUpdateManager.copyChecked(ByteArrayInputStream(body + 1), ByteArrayOutputStream(), good) {} }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Three of the six bytes fail for being short.
            runBlocking { TestUpdateManager.copyChecked(ByteArrayInputStream(body.copyOf(3)), ByteArrayOutputStream(), good) {} }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // The same length with other bytes fails the digest check.
            runBlocking { TestUpdateManager.copyChecked(ByteArrayInputStream("UPDATE".toByteArray()), ByteArrayOutputStream(), good) {} }
        }
        // Keeps the test's return type Unit instead of the last assertThrows result.
        Unit
    }
}
