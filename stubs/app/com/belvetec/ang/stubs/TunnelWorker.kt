/*
 * Stand-in for the native tunnel worker behind DirectNative (a native library on a device).
 * It reads the YAML that DirectPolicy.tunnelConfig writes, runs while started, and counts the
 * packets and bytes that the apps send into the tunnel descriptor it is given; it forwards nothing.
 */
package com.belvetec.ang.stubs

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicLong
import ru.pritaren.shiftdirect.DirectNative

class TunnelWorker : DirectNative {
    @Volatile private var worker: Thread? = null
    @Volatile private var running = false
    private val packets = AtomicLong()
    private val bytes = AtomicLong()

    /** The socks5 port of the last started configuration. */
    @Volatile var socksPort: Int = 0
        private set

    override fun isRunning(): Boolean = running && worker?.isAlive == true

    override fun start(path: String, fd: Int): Boolean {
        if (isRunning()) return false
        val config = File(path).takeIf { it.isFile }?.readLines() ?: return false
        val socks = config.dropWhile { it.trim() != "socks5:" }
        socksPort = socks.firstOrNull { it.trim().startsWith("port:") }?.substringAfter(':')?.trim()?.toIntOrNull() ?: return false
        val tunnel = runCatching { FileInputStream("/proc/self/fd/$fd") }.getOrNull() ?: return false
        packets.set(0); bytes.set(0)
        running = true
        worker = Thread({
            val buffer = ByteArray(1500)
            tunnel.use { input ->
                while (running) {
                    val count = runCatching { input.read(buffer) }.getOrDefault(-2)
                    if (count == -2) break
                    if (count < 0) Thread.sleep(50) else { packets.incrementAndGet(); bytes.addAndGet(count.toLong()) }
                }
            }
            running = false
        }, "tunnel-worker").apply { isDaemon = true; start() }
        return true
    }

    /** Packets and bytes the apps sent into the tunnel, then packets and bytes written back (none). */
    override fun stats(): LongArray = longArrayOf(packets.get(), bytes.get(), 0, 0)

    override fun stop(): Boolean {
        running = false
        worker?.join(1_000)
        worker = null
        return true
    }
}
