/*
 * Loads usage for a subscription URL, then publishes it to the routing state and clears the
 * loading flag.
 */
package com.belvetec.ang.ui.settings

import com.belvetec.ang.handler.DefaultProfilesManager
import com.belvetec.ang.ui.main.SubscriptionUsageLoader

internal suspend fun SettingsViewModel.refreshSubscriptionUsageBody(url: String) {
    val usage = SubscriptionUsageLoader.load(url, DefaultProfilesManager.SUBSCRIPTION_GUID)
    // Discards the result if the active subscription URL changed during the load, so stale usage
    // cannot overwrite a newer subscription's state.
    if (DefaultProfilesManager.clientSubscriptionUrl() != url) return
    _routingState.value =
        _routingState.value.copy(
            subscriptionUsage = usage,
            subscriptionUsageLoading = false,
        )
}
