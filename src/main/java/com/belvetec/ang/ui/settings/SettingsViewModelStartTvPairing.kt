package com.belvetec.ang.ui.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stages the paired link and starts its import on the main thread, then waits for the import job.
 * Throws when no import job could be started.
 */
internal suspend fun SettingsViewModel.startTvPairingImport(link: String, scope: CoroutineScope) {
    val job = withContext(Dispatchers.Main) {
        setClientUrl(link)
        importConnection(link, scope)
    }
    // A null job means no import started; check then throws IllegalStateException instead of
    // joining.
    check(job != null) { "TV pairing import busy" }
    job.join()
}
