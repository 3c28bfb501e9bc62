/*
 * Runs a VPN that routes only selected video apps through a local engine process, trying engine
 * strategies until probes confirm access. Every START, STOP, RETRY and the one-second TICK goes
 * through one unlimited channel and is handled in order by a single coroutine, so setup,
 * monitoring and teardown do not run at the same time. The main thread talks to that loop through
 * the stopping flag and by closing probe sockets, which makes a setup in progress give up. Each
 * state change is stored in state and sent to every registered Messenger listener. cleanup()
 * undoes whatever setup has built, in a fixed order.
 */
package ru.pritaren.shiftdirect

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirectVpnService : VpnService() {
    /**
     * A SupervisorJob keeps a failed child, such as an engine output reader, from cancelling the
     * command loop or the ticker.
     */
    private val lifetime = SupervisorJob()
    private val scope = CoroutineScope(lifetime + Dispatchers.IO)
    /**
     * Because the channel is unlimited, trySend from main-thread callbacks succeeds until
     * onDestroy closes it.
     */
    private val commands = Channel<String>(Channel.UNLIMITED)
    private var tunnel: ParcelFileDescriptor? = null
    private var child: Process? = null
    private var childOutput: Job? = null
    /**
     * There is one slot per probe host index, so probeHosts must not have more than two entries.
     * closeProbeSockets empties the slots to break off probes that are still running.
     */
    private val accessSockets = List(2) { AtomicReference<Socket?>(null) }

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            try {
                for (command in commands) when (command) {
                    STOP -> {
                        publish(DirectState(phase = Phase.Stopping))
                        cleanup()
                        publish(DirectState())
                        removeForeground()
                        stopSelf()
                    }

                    // TICK only acts while Active. Stats index 3 is reported as received and index
                    // 1 as sent, and a missing array or element counts as 0.
                    TICK -> if (state.get().phase == Phase.Active) {
                        if (!childExited() && DirectHost.native.isRunning()) {
                            val stats = DirectHost.native.stats()
                            publish(
                                state.get().copy(
                                    received = stats?.getOrNull(3) ?: 0L,
                                    sent = stats?.getOrNull(1) ?: 0L
                                )
                            )
                        } else {
                            // If the engine process or the native worker has gone, the VPN is torn
                            // down and reports Error instead of staying Active with no traffic.
                            cleanup()
                            publish(DirectState(phase = Phase.Error))
                            removeForeground()
                            stopSelf()
                        }
                    }

                    // START is ignored while a stop is pending or when the policy rejects the
                    // current phase. Clearing the history restarts strategy rotation from the
                    // default.
                    START -> if (DirectPolicy.mayStart(state.get().phase) && !stopping.get()) {
                        selectedHistory.clear()
                        startLocal()
                    }

                    RETRY -> if (state.get().phase == Phase.Active || state.get().phase == Phase.NoStrategy) {
                        // Once every strategy has been tried, start the rotation over
                        if (selectedHistory.size == DirectPolicy.strategies.size) selectedHistory.clear()
                        // For example, with three strategies and all three already in the history,
                        // the history is cleared and rotation starts again from the policy's first
                        // pick.
                        val next = DirectPolicy.nextForVideoFailure(selectedHistory)
                        cleanup()
                        // A copy of the history is passed as the exclusion set, so strategies
                        // already chosen in this rotation are skipped.
                        startLocal(next, selectedHistory.toSet())
                    } else {
                        // Nothing is running to retry: drop the notification that this start posted.
                        removeForeground()
                        stopSelf()
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that shutting down the scope is not reported as
                // Error.
                throw error
            } catch (error: Exception) {
                LogUtil.failure("command-loop", error)
                publish(DirectState(phase = Phase.Error))
                removeForeground()
                stopSelf()
            } catch (error: LinkageError) {
                LogUtil.failure("native-loop", error)
                publish(DirectState(phase = Phase.Error))
                removeForeground()
                stopSelf()
            } finally {
                // NonCancellable lets cleanup suspend and finish even after onDestroy has
                // cancelled the scope.
                withContext(NonCancellable) { cleanup() }
            }
        }
        scope.launch {
            while (true) {
                delay(1_000)
                commands.trySend(TICK)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground is entered before any early return, so every path that stops has a
        // notification to remove.
        foreground()
        if (!DirectHost.identity.isAllowed(this)) {
            removeForeground(); stopSelf(); return START_NOT_STICKY
        }
        // A missing or unknown action is treated as STOP.
        val command = when (intent?.action) {
            START -> START
            RETRY -> RETRY
            else -> STOP
        }
        if (command == STOP) {
            // The flag is set here on the main thread so that a setup loop waiting on the command
            // coroutine sees it at its next check. Closing the probe sockets unblocks probes that
            // are waiting on the network.
            stopping.set(true)
            scope.launch { closeProbeSockets() }
        } else if (DirectPolicy.mayStart(state.get().phase) || command == RETRY) {
            // The stop flag is cleared only when the start will actually be handled, so a late
            // START cannot undo a pending stop.
            stopping.set(false)
        }
        commands.trySend(command)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else messenger.binder

    override fun onRevoke() {
        stopping.set(true)
        scope.launch { closeProbeSockets() }
        commands.trySend(STOP)
        super.onRevoke()
    }

    /**
     * Closing the channel ends the command loop, and cancelling the scope runs its finally block,
     * which calls cleanup.
     */
    override fun onDestroy() {
        stopping.set(true)
        commands.close()
        scope.cancel()
        listeners.clear()
        super.onDestroy()
    }

    private suspend fun startLocal(first: LocalStrategy = LocalStrategy.MultiSplit, excluded: Set<LocalStrategy> = emptySet()) {
        publish(DirectState(phase = Phase.Starting))
        try {
            // Only YouTube packages that are installed and enabled are passed to the policy. If
            // none are allowed, setup ends with MissingYouTube.
            val packages = DirectPolicy.youtubePackages.filter(::isInstalledAndEnabled).toSet()
            val allowed = DirectPolicy.allowedPackages(packages)
            if (allowed.isEmpty()) {
                publish(DirectState(phase = Phase.MissingYouTube))
                removeForeground(); stopSelf(); return
            }
            val binary = File(applicationInfo.nativeLibraryDir, "libshift-direct.so")
            if (!binary.isFile) error("Local engine missing")
            // The 75-second budget is checked before each strategy starts. A strategy already
            // started is still probed to the end.
            val deadline = SystemClock.elapsedRealtime() + 75_000
            var probe: ProbeResult? = null
            val strategies = DirectPolicy.orderedStrategies(first)
                .filterNot(excluded::contains)
            for (strategy in strategies) {
                // The attempt number is the position in the full strategy list, not in this
                // filtered order, so skipped strategies leave gaps in the numbering.
                val attempt = DirectPolicy.strategies.indexOf(strategy)
                if (stopping.get()) throw SetupStopped()
                if (SystemClock.elapsedRealtime() >= deadline) break
                // The failure from the previous strategy is shown while the next one is starting.
                publish(DirectState(phase = Phase.Starting, attempt = attempt + 1, strategy = strategy, probe = probe))
                val port = startEngine(binary, strategy)
                val firstRound = probeEndpoints(port)
                var failure = firstRound.firstOrNull { !it.success }
                // A second probe round is only run when the first one fully succeeded
                val passed = if (failure == null) {
                    val secondRound = probeEndpoints(port)
                    failure = secondRound.firstOrNull { !it.success }
                    // The strategy passes only when both rounds had no failure and the policy
                    // accepts the combined results.
                    DirectPolicy.confirmsAccess(firstRound + secondRound)
                } else {
                    false
                }
                if (passed) {
                    // The stop flag is checked again just before the tunnel is built, since
                    // probing may have taken seconds.
                    if (stopping.get()) throw SetupStopped(); establishTunnel(port, allowed)
                    selectedHistory.add(strategy)
                    publish(DirectState(phase = Phase.Active, access = Access.Responding, attempt = attempt + 1, strategy = strategy))
                    return
                }
                // A failed strategy is torn down before the next starts, so only one engine and
                // one listener exist at a time.
                cleanup()
                probe = failure
            }
            // State is read before cleanup so that NoStrategy keeps the last attempt and strategy.
            val failed = state.get(); cleanup()
            publish(failed.copy(phase = Phase.NoStrategy, access = Access.Unavailable, probe = probe))
            removeForeground(); stopSelf()
        } catch (stopped: SetupStopped) {
            // This does not call stopSelf, because the STOP command that set the flag is queued
            // and finishes the shutdown. This clause must stay ahead of the CancellationException
            // clause, since SetupStopped is a subclass of it.
            cleanup(); publish(DirectState()); removeForeground()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            LogUtil.failure("setup-selection", error)
            // An error caused by an abort during stopping is reported as Idle, not Error.
            cleanup(); publish(DirectState(phase = if (stopping.get()) Phase.Idle else Phase.Error)); removeForeground(); stopSelf()
        } catch (error: LinkageError) {
            LogUtil.failure("native-load", error)
            cleanup(); publish(DirectState(phase = Phase.Error)); removeForeground(); stopSelf()
        }
    }

    /**
     * As a CancellationException it passes out of coroutineScope and awaitAll like a cancellation,
     * and startLocal catches it as its own case.
     */
    private class SetupStopped : CancellationException("Local selection cancelled")

    private suspend fun startEngine(binary: File, strategy: LocalStrategy): Int {
        /**
         * Binding port 0 on loopback asks the OS for a free port. The socket is closed at once and
         * the number is handed to the engine.
         */
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val arguments = DirectPolicy.arguments(binary.absolutePath, port, strategy)
        /**
         * stderr is merged into stdout so that readEngineOutput has only one pipe to drain.
         */
        val process = ProcessBuilder(arguments).redirectErrorStream(true).start()
        child = process
        childOutput = scope.launch { readEngineOutput(process) }
        /**
         * The engine has 4 seconds to start listening. Each poll tries to connect with a 150 ms
         * timeout, then waits 80 ms.
         */
        val deadline = SystemClock.elapsedRealtime() + 4_000
        while (SystemClock.elapsedRealtime() < deadline) {
            if (stopping.get()) throw SetupStopped()
            if (childExited()) error("Local engine exited during setup: ${strategy.id}")
            val ready = try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 150) }
                true
            } catch (error: IOException) {
                false
            }
            if (ready) return port
            delay(80)
        }
        error("Local listener unavailable: ${strategy.id}")
    }

    private suspend fun probeEndpoints(port: Int): List<ProbeResult> = probeAll(port)

    /**
     * All hosts are probed at the same time, and the results come back in probeHosts order because
     * awaitAll keeps the order of the list.
     */
    private suspend fun probeAll(port: Int): List<ProbeResult> = coroutineScope {
        DirectPolicy.probeHosts.mapIndexed { index, host ->
            async(Dispatchers.IO) { checkProbeHost(port, host, index) }
        }.awaitAll()
    }

    private suspend fun checkProbeHost(port: Int, host: String, index: Int): ProbeResult {
        // The context is captured outside the callback so that LocalAccessProbe can stop the probe
        // when the coroutine is cancelled or a stop is requested.
        val context = currentCoroutineContext()
        return LocalAccessProbe.check(port, host, accessSockets[index]) {
            context.ensureActive()
            if (stopping.get()) throw SetupStopped()
        }
    }

    private suspend fun readEngineOutput(process: Process) {
        try {
            // Read and discard the engine's output until end of stream.
            process.inputStream.use {
                val buffer = ByteArray(2048)
                while (it.read(buffer) >= 0) {}
            }
        } catch (error: IOException) {
            // Read errors are ignored when a stop is in progress or when this process has already
            // been replaced or cleaned up.
            if (!stopping.get() && child === process) LogUtil.failure("engine-output", error)
        }
    }

    /**
     * Private to this class, so only code here triggers cleanup this way.
     */
    private suspend fun runCleanup() {
        cleanup()
    }

    private suspend fun establishTunnel(port: Int, allowed: List<String>) {
        val builder = Builder().setSession(getString(R.string.shift_local_session)).setMtu(1500)
            .addAddress("172.29.0.2", 32).addRoute("0.0.0.0", 0).addDnsServer("172.29.0.1")
            .addAddress("fd29::2", 128).addRoute("::", 0)
        // Only the allowed apps use the VPN, and all other traffic bypasses it.
        allowed.forEach(builder::addAllowedApplication)
        if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false)
        val config = File(filesDir, "direct-tunnel.yaml")
        // The native worker reads this file by path, so it is written before start is called.
        config.writeText(DirectPolicy.tunnelConfig(port))
        tunnel = builder.establish() ?: error("Required value was null.")
        if (stopping.get()) throw SetupStopped()
        // The flag is set before start so that cleanup calls native stop even if start fails or
        // throws.
        nativeLoaded = true
        check(DirectHost.native.start(config.absolutePath, checkNotNull(tunnel).fd)) { "Tunnel worker failed" }
        // The 200 ms pause lets a worker or engine that fails at once show up before the tunnel is
        // reported Active.
        delay(200)
        check(DirectHost.native.isRunning() && !childExited()) { "Tunnel worker stopped" }
        if (stopping.get()) throw SetupStopped()
    }

    private fun closeProbeSockets() {
        for (reference in accessSockets) {
            // Each slot is taken and emptied in one atomic step, so a socket is closed at most
            // once even when two closes run at the same time.
            runCatching { reference.getAndSet(null)?.close() }
                .onFailure { LogUtil.failure("close-access-check", it) }
        }
    }

    private fun isInstalledAndEnabled(packageName: String): Boolean =
        try {
            val info = if (Build.VERSION.SDK_INT >= 33) {
                packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(0)
                )
            } else {
                legacyApplicationInfo(packageName)
            }
            // A package counts only if it is both enabled and installed.
            info.enabled && (info.flags and ApplicationInfo.FLAG_INSTALLED) != 0
        } catch (error: PackageManager.NameNotFoundException) {
            false
        }

    @Suppress("DEPRECATION")
    private fun legacyApplicationInfo(packageName: String): ApplicationInfo =
        packageManager.getApplicationInfo(packageName, 0)

    // A missing engine process counts as exited
    private fun childExited(): Boolean {
        // exitValue throws while the process is still running, which is the only case that returns
        // false.
        val process = child ?: return true
        return try {
            process.exitValue()
            true
        } catch (error: IllegalThreadStateException) {
            false
        }
    }

    /**
     * Teardown order: probe sockets, tunnel descriptor, native worker, engine process, then the
     * output reader. Each field is set to null before it is released, so calling this again only
     * repeats the probe socket close.
     */
    private suspend fun cleanup() {
        closeProbeSockets()
        val descriptor = tunnel
        tunnel = null
        if (descriptor != null) runCatching { descriptor.close() }.onFailure { LogUtil.failure("close-interface", it) }
        if (nativeLoaded) { nativeLoaded = false; runCatching { if (!DirectHost.native.stop()) error("Native stop failed") }.onFailure { LogUtil.failure("stop-tunnel", it) } }
        val job = childOutput
        childOutput = null
        val process = child
        child = null
        process?.run {
            destroy()
            // After destroy, the process gets up to 10 × 50 ms = 500 ms to exit. Once it has
            // exited, the remaining iterations return before the delay.
            repeat(10) {
                if (try { exitValue(); true } catch (error: IllegalThreadStateException) { false }) return@repeat
                delay(50)
            }
            runCatching { inputStream.close(); errorStream.close(); outputStream.close() }
                .onFailure { LogUtil.failure("close-child-streams", it) }
        }
        job?.cancelAndJoin()
    }

    private fun publish(value: DirectState) {
        state.set(value)
        // Every listener receives the state through send, which reads the current value again.
        listeners.values.forEach(::send)
    }

    private fun send(target: Messenger) {
        val value = state.get()
        try {
            target.send(Message.obtain(null, STATE).apply {
                data = Bundle().apply {
                    putString("phase", value.phase.name); putLong("received", value.received); putLong("sent", value.sent)
                    putString("access", value.access.name); putInt("attempt", value.attempt); putString("strategy", value.strategy?.name)
                    // Probe fields are only added when there is a probe result, so receivers must
                    // handle keys that are missing.
                    value.probe?.let { putString("probeHost", it.host); putString("probeStage", it.stage.name); putString("probeFailure", it.detail.name); putInt("probeCode", it.code) }
                }
            })
        } catch (error: RemoteException) {
            // A listener that can no longer be reached is removed, so later publishes skip it.
            listeners.remove(target.binder); LogUtil.failure("state-reply", error)
        }
    }

    private fun foreground() {
        val manager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26, and creating the same channel again has no
        // effect.
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel("direct", getString(R.string.shift_local_app_name), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, Intent().setClassName(this, DirectHost.identity.activityClassName), PendingIntent.FLAG_IMMUTABLE)
        // The notification id stays fixed, so each start command replaces the same ongoing
        // notification.
        startForeground(71, NotificationCompat.Builder(this, "direct").setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(getString(R.string.shift_local_app_name)).setContentText(getString(R.string.shift_local_notification))
            .setContentIntent(open).setOngoing(true).build())
    }

    private fun removeForeground() = stopForeground(STOP_FOREGROUND_REMOVE)

    companion object {
        const val START = "ru.pritaren.shiftdirect.START"
        const val STOP = "ru.pritaren.shiftdirect.STOP"
        const val RETRY = "ru.pritaren.shiftdirect.RETRY"
        // TICK is not public, because only the internal ticker sends it.
        private const val TICK = "tick"
        const val REGISTER = 1
        const val UNREGISTER = 2
        const val STATE = 3
    }

    /**
     * state is read from several threads, such as the main-thread handler and the IO coroutines,
     * which is why it is atomic.
     */
    private val state = AtomicReference(DirectState())
    private val listeners = ConcurrentHashMap<IBinder, Messenger>()
    /**
     * Keeps, in insertion order, the strategies that have reached Active since the last START.
     * RETRY uses it to choose the next strategy and to exclude ones already used.
     */
    private val selectedHistory = LinkedHashSet<LocalStrategy>()
    /**
     * The handler runs on the main thread. REGISTER stores the reply Messenger by its binder and
     * sends the current state right away, and UNREGISTER removes it.
     */
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        message.replyTo?.let {
            if (message.what == REGISTER) {
                listeners[it.binder] = it; send(it)
            }; if (message.what == UNREGISTER) listeners.remove(it.binder)
        }; true
    })
    /**
     * Set by STOP and revoke, and checked at each step of setup so a pending stop wins over a
     * start in progress.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * True from just before native start until cleanup, so native stop is called only after a
     * start has been attempted.
     */
    private var nativeLoaded = false
}
