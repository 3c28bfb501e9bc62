package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.GroupMapItem

/**
 * The main screen's state. isRunning is the VPN service running; the screen counts it as
 * connected once isConnectionVerified, that is once a check through the connection succeeded.
 */
data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    val selectedGroupId: String = "",
    val selectedGuid: String? = null,
    val smartRoutingEnabled: Boolean = true,
    val isRunning: Boolean = false,
    val isConnecting: Boolean = false,
    val isConnectionVerified: Boolean = false,
    val connectionDurationSeconds: Long = 0,
    val downloadBytesPerSecond: Long = 0,
    val uploadBytesPerSecond: Long = 0,
    val subscriptionUsage: SubscriptionUsage? = null,
)

/** One server of a group, as the footer and the TV chooser list it. */
data class ServerRowUiModel(
    val guid: String,
    val remarks: String,
)

sealed interface MainAction {
    data class SelectServer(val guid: String) : MainAction
    data class SetSmartRouting(val enabled: Boolean) : MainAction
    data object ToggleService : MainAction
}

enum class MainDestination { Settings }
