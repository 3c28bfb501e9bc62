package com.belvetec.ang.ui.settings

import com.belvetec.ang.handler.DefaultProfilesManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Applies a scanned client connection and publishes the outcome to the routing state.
 * A subscription import can set both the import result and the subscription URL flag.
 */
internal fun SettingsViewModel.importConnectionBody(
    scope: CoroutineScope,
    kind: ConnectionQrKind,
    value: String,
) {
    val imported =
        try {
            when (kind) {
                ConnectionQrKind.Subscription -> DefaultProfilesManager.replaceClientSubscription(value)
                ConnectionQrKind.Server -> DefaultProfilesManager.importScannedServer(value)
                ConnectionQrKind.Invalid -> false
            }
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            // Reset the busy flag before rethrowing, so a cancelled import never leaves progress
            // showing; cancellation still propagates.
            _routingState.value = _routingState.value.copy(clientUpdating = false)
            throw cancelled
        } catch (error: Exception) {
            LogUtil.e("com.example.vpnclient", "Failed to import scanned connection in settings", error)
            false
        }
    // Throws if the scope was cancelled during the import, skipping the change signals and the
    // state update.
    scope.coroutineContext.ensureActive()
    if (imported) {
        // Signal group tab setup, service restart and import completion only for an accepted payload.
        SettingsChangeManager.makeSetupGroupTab()
        SettingsChangeManager.makeRestartService()
        SettingsChangeManager.signalCompletedImport()
    }
    // Set only when the scanned value is still the staged pending URL.
    val subscriptionImported =
        kind == ConnectionQrKind.Subscription &&
            DefaultProfilesManager.pendingClientSubscriptionUrl() == value
    // A subscription shows the scanned value even on failure. A failed server import keeps the
    // current URL. Otherwise the pending URL shows, or the saved one when pending is blank.
    val displayUrl = when {
        kind == ConnectionQrKind.Subscription -> value
        !imported -> _routingState.value.clientUrl
        else ->
            DefaultProfilesManager.pendingClientSubscriptionUrl()
                .ifBlank { DefaultProfilesManager.clientSubscriptionUrl() }
    }
    _routingState.value = _routingState.value.copy(
        clientUrl = displayUrl,
        clientUpdateSucceeded = imported,
        clientImportWasServer = imported && kind == ConnectionQrKind.Server,
        clientLinkPending = subscriptionImported,
        clientUpdating = false,
    )
    // Refresh the subscription balance after an accepted subscription import.
    if (imported && kind == ConnectionQrKind.Subscription) {
        refreshSubscriptionUsage()
    }
}
