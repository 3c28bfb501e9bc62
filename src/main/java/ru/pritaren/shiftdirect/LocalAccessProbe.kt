/*
 * Checks whether a host can be reached through a SOCKS5 proxy listening on a local loopback port.
 * check opens a socket and asks for a domain CONNECT through connectDomain. It then wraps the
 * tunnel in TLS with hostname checking, sends a HEAD request and counts status 204 as success. The
 * current ProbeStage is tracked so that failure can map any exception to a ProbeFailure category.
 * A daemon task closes whichever socket is current after eight seconds, and the caller's owned
 * reference always points at that same socket.
 */
package ru.pritaren.shiftdirect

import java.io.DataInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object LocalAccessProbe {
    /**
     * ensureActive is called between steps so that cancellation stops the probe. Any other
     * exception becomes a failed ProbeResult instead of propagating.
     */
    fun check(port: Int, host: String, owned: AtomicReference<Socket?>, ensureActive: () -> Unit): ProbeResult {
        val socket = Socket()
        // Holds the plain socket first, then the TLS socket layered over it.
        val activeSocket = AtomicReference<Socket?>(socket)
        val deadlineStarted = AtomicBoolean(false)
        val cleanup = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "shift-probe-deadline").apply { isDaemon = true }
        }
        // This is the overall deadline. After 8 seconds, closing the current socket unblocks a
        // pending connect, read or handshake. The flag then lets failure report Timeout instead of
        // the socket error that follows.
        val deadline = cleanup.schedule(Runnable {
                deadlineStarted.set(true)
                runCatching { activeSocket.get()?.close() }
            },
            8L,
            TimeUnit.SECONDS
        )
        var stage = ProbeStage.Listener
        owned.set(socket)
        try {
            ensureActive()
            socket.soTimeout = 8000
            // The connect timeout of 1000 ms covers only reaching the local listener. Later steps
            // are bounded by the 8000 ms read timeout and the deadline.
            socket.connect(InetSocketAddress("127.0.0.1", port), 1000)
            stage = ProbeStage.Socks
            connectDomain(socket, host, 443)
            ensureActive()
            stage = ProbeStage.Tls
            // autoClose is true, so closing the TLS socket also closes the plain socket beneath
            // it.
            val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
                socket,
                host,
                443,
                true
            ) as SSLSocket
            activeSocket.set(tls)
            owned.set(tls)
            return tls.use {
                ensureActive()
                it.soTimeout = 8000
                val parameters = it.sslParameters
                // This checks the certificate name against host. A certificate for another name
                // fails the handshake with a CertificateException in the cause chain.
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                it.sslParameters = parameters
                it.startHandshake()
                ensureActive()
                stage = ProbeStage.Http
                val request =
                    "HEAD /generate_204 HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n"
                it.outputStream.write(request.toByteArray(Charsets.US_ASCII))
                val statusLine = StringBuilder()
                // Reads one byte at a time up to the first LF, end of stream or 256 bytes. Any
                // trailing CR is left for responseStatus to strip.
                while (statusLine.length < 256) {
                    val value = it.inputStream.read()
                    if (value < 0 || value == '\n'.code) break
                    statusLine.append(value.toChar())
                }
                ensureActive()
                val status = responseStatus(statusLine.toString())
                ProbeResult(
                    host,
                    stage,
                    status == 204,
                    if (status == 204) ProbeFailure.None else ProbeFailure.Http,
                    status
                )
            }
        } catch (error: CancellationException) {
            // Rethrown before the generic catch so that cancellation is never reported as a probe
            // failure.
            throw error
        } catch (error: Exception) {
            // Checked again so that cancellation takes priority over logging and reporting the
            // error.
            ensureActive()
            LogUtil.failure("youtube-probe-${stage.name}", error)
            val failure = failure(
                stage,
                error,
                deadlineStarted.get()
            )
            return ProbeResult(
                host,
                stage,
                false,
                failure,
                (error as? SocksReplyException)?.replyCode ?: 0
            )
        } finally {
            deadline.cancel(false)
            cleanup.shutdownNow()
            // Clearing activeSocket means a late deadline run finds nothing to close. owned is
            // cleared only if it still holds this probe's socket.
            val active = activeSocket.getAndSet(null)
            owned.compareAndSet(active, null)
            runCatching { active?.close() }
            runCatching { socket.close() }
        }
    }

    /**
     * Accepts HTTP/1.0 or 1.1 with a status from 100 to 599. For example, "HTTP/1.1 204 No
     * Content\r" gives 204, and a malformed or empty line gives 0.
     */
    fun responseStatus(line: String): Int = Regex("HTTP/1\\.[01] ([1-5][0-9]{2})(?: .*)?")
        .matchEntire(line.removeSuffix("\r"))?.groupValues?.get(1)?.toIntOrNull() ?: 0

    fun isHttpResponse(line: String): Boolean = responseStatus(line) == 204

    /**
     * The order matters. Expiry and read timeouts come first, then SOCKS reply errors, then a
     * CertificateException among the first 16 causes, then exception type, and finally the stage
     * reached.
     */
    fun failure(stage: ProbeStage, error: Exception, expired: Boolean): ProbeFailure {
        if (expired || error is SocketTimeoutException) return ProbeFailure.Timeout
        if (error is SocksReplyException) return ProbeFailure.Socks
        val hasCertificateFailure = generateSequence<Throwable>(error) {
            it.cause
        }.take(16).any {
            it is CertificateException
        }
        return when {
            hasCertificateFailure -> ProbeFailure.Certificate
            error is ConnectException -> ProbeFailure.Connect
            error is SSLException -> ProbeFailure.Tls
            stage == ProbeStage.Socks -> ProbeFailure.Socks
            stage == ProbeStage.Http -> ProbeFailure.Http
            stage == ProbeStage.Tls -> ProbeFailure.Tls
            else -> ProbeFailure.Other
        }
    }

    @Throws(IOException::class)
    fun connectDomain(socket: Socket, host: String, port: Int) {
        val hostBytes = host.toByteArray(Charsets.US_ASCII)
        // The host length must fit the single length byte of the SOCKS domain address.
        require(hostBytes.size in 1..255 && port in 1..65535)
        val out = socket.outputStream
        val input = DataInputStream(socket.inputStream)
        // The greeting offers one method, no authentication, and the reply must be version 5 with
        // method 0.
        out.write(byteArrayOf(0x05, 0x01, 0x00))
        check(input.readUnsignedByte() == 0x05 && input.readUnsignedByte() == 0x00) {
            "SOCKS authentication rejected"
        }
        val request = byteArrayOf(
            0x05,
            0x01,
            0x00,
            0x03,
            hostBytes.size.toByte()
        ) + hostBytes + byteArrayOf(
            (port ushr 8).toByte(),
            port.toByte()
        )
        out.write(request)
        check(input.readUnsignedByte() == 0x05) { "Unsupported SOCKS version" }
        val replyCode = input.readUnsignedByte()
        // A nonzero code travels in SocksReplyException and becomes the status of the failed
        // ProbeResult.
        if (replyCode != 0x00) throw SocksReplyException(replyCode)
        check(input.readUnsignedByte() == 0x00) { "Invalid SOCKS reply" }
        // The bound address is 4 bytes for IPv4 or 16 for IPv6, or length-prefixed for a domain.
        // The address and the 2 port bytes are read and discarded.
        val addressLength = when (input.readUnsignedByte()) {
            0x01 -> 4
            0x03 -> input.readUnsignedByte()
            0x04 -> 16
            else -> error("Unsupported SOCKS address")
        }
        input.readFully(ByteArray(addressLength + 2))
    }

}
