/*
 * Stand-in for the proxy core (an engine that speaks the servers' protocols, native code on a
 * device). It takes the profile and the routing rules, runs while started, counts the bytes that
 * the apps send into the tunnel and those of its checks, and answers the check by reaching the
 * profile's server: the time a TCP connection to it takes.
 */
package com.belvetec.ang.stubs

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.RulesetItem
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong

class ProxyCore {
    @Volatile private var profile: ProfileItem? = null
    @Volatile var rules: List<RulesetItem> = emptyList()
        private set
    @Volatile private var reader: TunnelReader? = null
    private val uplink = AtomicLong()
    private val downlink = AtomicLong()

    fun isRunning(): Boolean = profile != null

    fun start(profile: ProfileItem, rules: List<RulesetItem>, tunFd: Int): Boolean {
        if (isRunning() || profile.server.isNullOrBlank() || profile.serverPort?.toIntOrNull() == null) return false
        uplink.set(0); downlink.set(0)
        reader = TunnelReader.open(tunFd, "proxy-core") { uplink.addAndGet(it.toLong()) } ?: return false
        this.profile = profile
        this.rules = rules
        return true
    }

    /** Bytes sent and received so far. */
    fun traffic(): Pair<Long, Long> = uplink.get() to downlink.get()

    /** Milliseconds to reach the server, or -1 when it can't be reached. */
    fun check(): Long {
        val target = profile ?: return -1
        val started = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(target.server, target.serverPort!!.toInt()), 5_000) }
            uplink.addAndGet(60); downlink.addAndGet(60)
            ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1)
        } catch (error: Exception) {
            -1
        }
    }

    fun stop() {
        profile = null
        reader?.stop()
        reader = null
    }
}
