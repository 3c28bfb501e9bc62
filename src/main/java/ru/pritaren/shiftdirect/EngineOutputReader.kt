package ru.pritaren.shiftdirect

import java.io.IOException

private suspend fun DirectVpnService.readEngineOutput(process: Process) {
    try {
        // Read and discard the engine's output until end of stream.
        process.inputStream.use {
            val buffer = ByteArray(2048)
            while (it.read(buffer) >= 0) {}
        }
    } catch (error: IOException) {
        // Errors during a stop or from a replaced process are expected, so they stay unlogged.
        if (!stopping.get() && child === process) LogUtil.failure("engine-output", error)
    }
}
