package com.belvetec.ang.handler

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Signals from the settings to the parts that act on them: the main screen rebuilds its group
 * tabs, the running VPN service restarts, an import has completed. A signal stays until taken.
 */
object SettingsChangeManager {
    enum class Change { SetupGroupTab, RestartService, CompletedImport }

    private val pending = MutableStateFlow(emptySet<Change>())
    val changes: StateFlow<Set<Change>> = pending

    fun makeSetupGroupTab() = pending.update { it + Change.SetupGroupTab }

    fun makeRestartService() = pending.update { it + Change.RestartService }

    fun signalCompletedImport() = pending.update { it + Change.CompletedImport }

    /** True once for each signal given. */
    fun take(change: Change): Boolean {
        var taken = false
        pending.update { taken = change in it; it - change }
        return taken
    }
}
