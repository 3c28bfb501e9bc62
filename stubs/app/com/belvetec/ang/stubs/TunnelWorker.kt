/*
 * Stand-in for the native tunnel worker behind DirectNative (a native library on a device).
 * It reads the YAML that DirectPolicy.tunnelConfig writes, runs while started, and counts the
 * packets and bytes that the apps send into the tunnel descriptor it is given; it forwards nothing.
 */
package com.belvetec.ang.stubs

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import ru.pritaren.shiftdirect.DirectNative

class TunnelWorker : DirectNative {
    @Volatile private var reader: TunnelReader? = null
    private val packets = AtomicLong()
    private val bytes = AtomicLong()

    /** The socks5 port of the last started configuration. */
    @Volatile var socksPort: Int = 0
        private set

    override fun isRunning(): Boolean = reader?.isRunning == true

    override fun start(path: String, fd: Int): Boolean {
        if (isRunning()) return false
        val config = File(path).takeIf { it.isFile }?.readLines() ?: return false
        val socks = config.dropWhile { it.trim() != "socks5:" }
        socksPort = socks.firstOrNull { it.trim().startsWith("port:") }?.substringAfter(':')?.trim()?.toIntOrNull() ?: return false
        packets.set(0); bytes.set(0)
        reader = TunnelReader.open(fd, "tunnel-worker") { packets.incrementAndGet(); bytes.addAndGet(it.toLong()) } ?: return false
        return true
    }

    /** Packets and bytes the apps sent into the tunnel, then packets and bytes written back (none). */
    override fun stats(): LongArray = longArrayOf(packets.get(), bytes.get(), 0, 0)

    override fun stop(): Boolean {
        reader?.stop()
        reader = null
        return true
    }
}
