package ru.pritaren.shiftdirect

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun DirectVpnService.checkProbeHost(port: Int, host: String, index: Int): ProbeResult {
    val context = currentCoroutineContext()
    return LocalAccessProbe.check(port, host, accessSockets[index]) {
        // Run by the probe during its check; cancellation or a service stop aborts it early.
        context.ensureActive()
        if (stopping.get()) throw DirectVpnService.SetupStopped()
    }
}
