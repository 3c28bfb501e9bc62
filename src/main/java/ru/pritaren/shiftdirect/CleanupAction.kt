package ru.pritaren.shiftdirect

/**
 * Private to this file, so only code here triggers cleanup this way.
 */
private suspend fun DirectVpnService.runCleanup() {
    cleanup()
}
