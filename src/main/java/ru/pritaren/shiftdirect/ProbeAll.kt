package ru.pritaren.shiftdirect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Hosts are probed in parallel; results keep probeHosts order, and one failure cancels all.
 */
private suspend fun DirectVpnService.probeAll(port: Int): List<ProbeResult> = coroutineScope {
    DirectPolicy.probeHosts.mapIndexed { index, host ->
        async(Dispatchers.IO) { checkProbeHost(port, host, index) }
    }.awaitAll()
}
