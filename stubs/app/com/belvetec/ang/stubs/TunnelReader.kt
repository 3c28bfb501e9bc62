/*
 * Part of the stand-ins for the native tunnel worker and proxy core: it reads the packets that the
 * apps send into a tunnel descriptor, on a thread of its own, until stopped. A descriptor at its end
 * is waited on, as a tunnel device never ends.
 */
package com.belvetec.ang.stubs

import java.io.FileInputStream

class TunnelReader private constructor(input: FileInputStream, name: String, onPacket: (Int) -> Unit) {
    @Volatile private var running = true
    private val thread = Thread({
        val buffer = ByteArray(1500)
        input.use {
            while (running) {
                val count = runCatching { it.read(buffer) }.getOrDefault(-2)
                if (count == -2) break
                if (count < 0) Thread.sleep(50) else onPacket(count)
            }
        }
        running = false
    }, name).apply { isDaemon = true; start() }

    val isRunning: Boolean get() = running && thread.isAlive

    fun stop() {
        running = false
        thread.join(1_000)
    }

    companion object {
        /** Starts reading [fd], handing each packet's size to [onPacket]; null when it can't be opened. */
        fun open(fd: Int, name: String, onPacket: (Int) -> Unit): TunnelReader? =
            runCatching { FileInputStream("/proc/self/fd/$fd") }.getOrNull()?.let { TunnelReader(it, name, onPacket) }
    }
}
