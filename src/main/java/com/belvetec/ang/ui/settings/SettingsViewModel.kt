package com.belvetec.ang.ui.settings

import java.net.URI

/**
 * True only for this exact link, once its import succeeded or while it is still pending.
 */
internal fun pairingImportAccepted(
    state: ShiftRoutingUiState,
    link: String,
): Boolean =
    state.clientUrl == link &&
        (
            state.clientUpdateSucceeded == true ||
                state.clientLinkPending
        )

internal enum class ConnectionQrKind {
    Server,
    Subscription,
    Invalid,
}

internal fun classifyConnectionQr(value: String): ConnectionQrKind {
    if (value.isBlank() || value.contains('\n') || value.contains('\r')) {
        return ConnectionQrKind.Invalid
    }
    // The prefix check ignores case and runs before URI parsing, so server links that URI rejects
    // still count.
    if (
        listOf(
            "vless://",
            "vmess://",
            "trojan://",
            "ss://",
            "hysteria2://",
        ).any { value.startsWith(it, ignoreCase = true) }
    ) {
        return ConnectionQrKind.Server
    }
    val uri = runCatching { URI(value) }.getOrNull() ?: return ConnectionQrKind.Invalid
    // Only https with a host counts; http is Invalid.
    return if (uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()) {
        ConnectionQrKind.Subscription
    } else {
        ConnectionQrKind.Invalid
    }
}

internal fun canImportConnection(state: ShiftRoutingUiState): Boolean = !state.clientUpdating
