/*
 * One snapshot of the settings screen: the rules source and update progress, the connection link
 * and its import result, and subscription usage. Both result flags are null until a run finishes,
 * and usage starts as loading.
 */
package com.belvetec.ang.ui.settings

import com.belvetec.ang.ui.main.SubscriptionUsage

data class ShiftRoutingUiState(
    val useBuiltInRouting: Boolean,
    val url: String,
    val ruleCount: Int,
    val updatedAt: Long?,
    val updating: Boolean = false,
    val clientUpdating: Boolean = false,
    val updateSucceeded: Boolean? = null,
    val clientUrl: String,
    val clientUpdateSucceeded: Boolean? = null,
    val clientImportWasServer: Boolean = false,
    val clientLinkPending: Boolean = false,
    val subscriptionUsage: SubscriptionUsage? = null,
    val subscriptionUsageLoading: Boolean = true,
)
