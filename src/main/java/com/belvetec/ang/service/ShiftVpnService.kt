/*
 * Runs the VPN from intents: ACTION_START rebuilds the tunnel and starts ProxyCore for the
 * selected server, and anything else tears both down and stops the service. The tunnel, core and
 * monitor job are set together on success and cleared together by stopCore. The companion's status
 * flow, read as state, carries to the screens whether the core runs, the first check's delay and
 * the traffic.
 */
package com.belvetec.ang.service

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.stubs.ProxyCore
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The VPN of the main screen: a tunnel for the apps the per-app list lets in, and the proxy core
 * for the selected server with the routing mode. What it does is published in [status].
 */
class ShiftVpnService : VpnService() {
    /** running: the core runs; delayMillis: the last check through it (-1 failed, 0 not yet); traffic in bytes. */
    data class Status(val running: Boolean = false, val delayMillis: Long = 0, val uplink: Long = 0, val downlink: Long = 0, val failed: Boolean = false)

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; the scope ends in
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tunnel: ParcelFileDescriptor? = null
    private var core: ProxyCore? = null
    private var monitor: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null or unknown action stops the service, so only an explicit start connects.
        if (intent?.action == ACTION_START) startCore() else stopCore(stopService = true)
        return START_NOT_STICKY
    }

    private fun startCore() {
        // Tears down an earlier tunnel and core so a second start replaces them while the service
        // stays alive.
        stopCore(stopService = false)
        val profile = MmkvManager.getSelectServer()?.let(MmkvManager::decodeServerConfig)
        val builder = Builder().setSession(getString(R.string.app_name)).setMtu(1500)
            .addAddress("10.10.14.1", 30).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1")
        // With this off, every app uses the tunnel; with it on, the stored apps are either
        // excluded (bypass) or the only ones allowed.
        if (MmkvManager.decodeSettingsBool("pref_per_app_proxy")) {
            val bypass = MmkvManager.decodeSettingsBool("pref_bypass_apps")
            MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty().forEach { app ->
                try {
                    if (bypass) builder.addDisallowedApplication(app) else builder.addAllowedApplication(app)
                } catch (error: PackageManager.NameNotFoundException) {
                    // An app of the list that is not installed is left out.
                }
            }
        }
        // No selected server means no tunnel; establish also gives null without the user's VPN
        // consent.
        val established = profile?.let { builder.establish() }
        val started = ProxyCore()
        if (established == null || !started.start(profile, routingRules(), established.fd)) {
            LogUtil.e("ShiftVpnService", "Connection not started")
            runCatching { established?.close() }
            status.value = Status(failed = true)
            stopSelf()
            return
        }
        // These are set only after both steps succeed, so stopCore never meets half a start.
        tunnel = established
        core = started
        status.value = Status(running = true)
        monitor = scope.launch {
            // The delay check runs once, then traffic is polled every second until the job is
            // cancelled.
            status.value = status.value.copy(delayMillis = started.check())
            while (isActive) {
                val (uplink, downlink) = started.traffic()
                status.value = status.value.copy(uplink = uplink, downlink = downlink)
                delay(1_000)
            }
        }
    }

    /** Smart routing: the stored rulesets; all traffic: everything through the server. */
    private fun routingRules(): List<RulesetItem> =
        if (MmkvManager.decodeSettingsBool(PREF_SMART_ROUTING, true)) {
            // Smart routing counts as on unless it is stored as false.
            SettingsManager.routingRulesets()
        } else {
            // One rule that sends every port to the proxy tag.
            listOf(RulesetItem(remarks = "All traffic", port = "0-65535", outboundTag = "proxy"))
        }

    private fun stopCore(stopService: Boolean) {
        monitor?.cancel()
        monitor = null
        core?.stop()
        core = null
        runCatching { tunnel?.close() }
        tunnel = null
        // Resets status, so an earlier failed flag does not linger.
        status.value = Status()
        if (stopService) stopSelf()
    }

    /**
     * Called when the system withdraws the VPN, for example when another VPN starts.
     */
    override fun onRevoke() = stopCore(stopService = true)

    override fun onDestroy() {
        stopCore(stopService = false)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.belvetec.ang.action.START"
        const val ACTION_STOP = "com.belvetec.ang.action.STOP"
        const val PREF_SMART_ROUTING = "pref_shift_smart_routing"
        /**
         * Kept in the companion so status outlives each service instance and screens can read it
         * without binding.
         */
        private val status = MutableStateFlow(Status())
        val state: StateFlow<Status> = status

        fun start(context: Context) { context.startService(Intent(context, ShiftVpnService::class.java).setAction(ACTION_START)) }

        fun stop(context: Context) { context.startService(Intent(context, ShiftVpnService::class.java).setAction(ACTION_STOP)) }
    }
}
