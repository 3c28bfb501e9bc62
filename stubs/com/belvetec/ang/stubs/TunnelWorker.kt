/*
 * Stand-in for the native tunnel worker behind DirectNative (a native library on a device).
 * It reads the YAML that DirectPolicy.tunnelConfig writes, runs while started, and counts the
 * bytes it reads from the tunnel descriptor it is given; it forwards no packets.
 */
package com.belvetec.ang.stubs

import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import ru.pritaren.shiftdirect.DirectNative

class TunnelWorker : DirectNative {
    @Volatile private var worker: Thread? = null
    @Volatile private var descriptor: ParcelFileDescriptor? = null
    private val packetsIn = AtomicLong()
    private val bytesIn = AtomicLong()

    /** The socks5 port of the last started configuration. */
    @Volatile var socksPort: Int = 0
        private set

    override fun isRunning(): Boolean = worker?.isAlive == true

    override fun start(path: String, fd: Int): Boolean {
        if (isRunning()) return false
        val config = File(path).takeIf { it.isFile }?.readLines() ?: return false
        val socks = config.dropWhile { it.trim() != "socks5:" }
        socksPort = socks.firstOrNull { it.trim().startsWith("port:") }?.substringAfter(':')?.trim()?.toIntOrNull() ?: return false
        packetsIn.set(0); bytesIn.set(0)
        val tunnel = ParcelFileDescriptor.fromFd(fd).also { descriptor = it }
        worker = Thread({
            val buffer = ByteArray(1500)
            runCatching {
                ParcelFileDescriptor.AutoCloseInputStream(tunnel).use { input ->
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        packetsIn.incrementAndGet(); bytesIn.addAndGet(count.toLong())
                    }
                }
            }
        }, "tunnel-worker").apply { isDaemon = true; start() }
        return true
    }

    /** Packets and bytes the apps sent (read from the tunnel), then packets and bytes written back. */
    override fun stats(): LongArray = longArrayOf(packetsIn.get(), bytesIn.get(), 0, 0)

    override fun stop(): Boolean {
        runCatching { descriptor?.close() }
        descriptor = null
        worker?.join(1_000)
        worker = null
        return true
    }
}
