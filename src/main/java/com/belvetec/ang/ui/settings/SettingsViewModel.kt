/*
 * Backs the settings screen with two state flows, one for routing rules and the connection link,
 * one for the TV pairing dialog. Each action sets its busy flags in the state at once, then
 * launches a coroutine for the download, import or pairing work. An import is refused while
 * another is running, and that is checked against the same state the import sets. TV pairing runs
 * one loop at a time: it creates a session, shows its QR and code, and polls each second until a
 * link arrives or the time runs out. Starting again or stopping cancels that loop and its session.
 */
package com.belvetec.ang.ui.settings

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.handler.DefaultProfilesManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.ShiftRoutingManager
import com.belvetec.ang.handler.TvPairingClient
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.util.HttpUtil
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * True only if the state's clientUrl equals the link and the import either succeeded or left the
 * link pending. For example, a matching URL with clientUpdateSucceeded false or null and nothing
 * pending gives false.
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

/**
 * The three results of classifyConnectionQr.
 */
internal enum class ConnectionQrKind {
    Server,
    Subscription,
    Invalid,
}

internal fun classifyConnectionQr(value: String): ConnectionQrKind {
    if (value.isBlank() || value.contains('\n') || value.contains('\r')) {
        return ConnectionQrKind.Invalid
    }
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
    // A URISyntaxException becomes Invalid. Text with no scheme parses, but its null scheme fails
    // the https test below.
    val uri = runCatching { URI(value) }.getOrNull() ?: return ConnectionQrKind.Invalid
    return if (uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()) {
        ConnectionQrKind.Subscription
    } else {
        ConnectionQrKind.Invalid
    }
}

/**
 * The only import guard is clientUpdating, so imports never overlap while the flag is set.
 */
internal fun canImportConnection(state: ShiftRoutingUiState): Boolean = !state.clientUpdating

/** A TV pairing session as its dialog shows it: phase, the QR of the phone page, the code, the seconds left. */
data class TvPairingUiState(
    val phase: TvPairingPhase,
    val qr: Bitmap? = null,
    val code: String = "",
    val seconds: Int = 0,
)

/** The settings screen's view model: the access link, routing rules and TV pairing. */
class SettingsViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Seeded from persisted settings at construction. A pending subscription URL wins over the
     * saved one and sets clientLinkPending. An unparsable timestamp becomes null.
     */
    internal val _routingState = MutableStateFlow(
        ShiftRoutingUiState(
            useBuiltInRouting = MmkvManager.decodeSettingsBool(PREF_BUILT_IN_ROUTING, true),
            url = ShiftRoutingManager.configuredUrl(),
            ruleCount = SettingsManager.routingRulesets().size,
            updatedAt = MmkvManager.decodeSettingsString("pref_shift_routing_updated_at")?.toLongOrNull(),
            clientUrl = DefaultProfilesManager.pendingClientSubscriptionUrl().ifBlank { DefaultProfilesManager.clientSubscriptionUrl() },
            clientLinkPending = DefaultProfilesManager.pendingClientSubscriptionUrl().isNotBlank(),
        ),
    )
    val routingState: StateFlow<ShiftRoutingUiState> = _routingState.asStateFlow()
    private val _tvPairing = MutableStateFlow<TvPairingUiState?>(null)
    val tvPairing: StateFlow<TvPairingUiState?> = _tvPairing.asStateFlow()
    /**
     * The pairing loop and the session it created. Both are cleared or replaced before a new
     * session starts.
     */
    private var pairingJob: Job? = null
    private var pairingSession: TvPairingClient.Session? = null

    init {
        refreshSubscriptionUsage()
    }

    /**
     * Only edits the state. Nothing is persisted until an import runs.
     */
    fun setClientUrl(value: String) = _routingState.update { it.copy(clientUrl = value) }

    fun saveClientSubscription() {
        // Trimming lets a pasted link with stray spaces still classify.
        importConnection(_routingState.value.clientUrl.trim(), viewModelScope)
    }

    /** Imports a server link or a subscription link; null when an import is already running. */
    fun importConnection(link: String, scope: CoroutineScope): Job? {
        if (!canImportConnection(_routingState.value)) return null
        val kind = classifyConnectionQr(link)
        // Set before the launch, so a second call made right away sees clientUpdating and returns
        // null. It also clears the earlier result and the pending mark.
        _routingState.update { it.copy(clientUpdating = true, clientUpdateSucceeded = null, clientLinkPending = false) }
        return scope.launch(Dispatchers.IO) { importConnectionBody(this, kind, link) }
    }

    fun refreshSubscriptionUsage() {
        // Reads the saved subscription URL, not the edited or pending one. A blank URL clears
        // usage without a request.
        val url = DefaultProfilesManager.clientSubscriptionUrl()
        if (url.isBlank()) {
            _routingState.update { it.copy(subscriptionUsage = null, subscriptionUsageLoading = false) }
            return
        }
        _routingState.update { it.copy(subscriptionUsageLoading = true) }
        viewModelScope.launch { refreshSubscriptionUsageBody(url) }
    }

    /** Built-in routing takes the rules from the built-in source; off, from the link the user gives. */
    fun setUseBuiltInRouting(enabled: Boolean) {
        MmkvManager.encodeSettings(PREF_BUILT_IN_ROUTING, enabled)
        // Enabling overwrites the configured URL with the built-in one. Disabling keeps the
        // current URL for the user to change.
        if (enabled) ShiftRoutingManager.setConfiguredUrl(BUILT_IN_RULES_URL)
        _routingState.update { it.copy(useBuiltInRouting = enabled, url = ShiftRoutingManager.configuredUrl()) }
        if (enabled) updateRules()
    }

    fun setRulesUrl(url: String) {
        ShiftRoutingManager.setConfiguredUrl(url)
        // The state shows the value the manager returns, not the raw argument.
        _routingState.update { it.copy(url = ShiftRoutingManager.configuredUrl()) }
    }

    /** Downloads the rules from the configured link and imports them. */
    fun updateRules() {
        _routingState.update { it.copy(updating = true, updateSucceeded = null) }
        viewModelScope.launch(Dispatchers.IO) {
            val content = HttpUtil.getUrlContent(UrlContentRequest(ShiftRoutingManager.configuredUrl()))
            // A null download ends the update as failed. Otherwise the text goes to the same
            // import path as importRoutingRules.
            if (content == null) _routingState.update { it.copy(updating = false, updateSucceeded = false) } else importRoutingRulesBody(content)
        }
    }

    /** Imports rules from a text, as a chosen file holds them. */
    fun importRoutingRules(content: String) {
        // The same flags as updateRules, without the download.
        _routingState.update { it.copy(updating = true, updateSucceeded = null) }
        viewModelScope.launch(Dispatchers.IO) { importRoutingRulesBody(content) }
    }

    /**
     * Starts a pairing session, after cancelling the one before: its QR and code show until the
     * phone side sends a link, which is imported and acknowledged, or until it expires.
     */
    fun startTvPairing() {
        // Cancelling first stops the old loop from writing _tvPairing after the new Loading state
        // appears.
        pairingJob?.cancel()
        val old = pairingSession
        pairingSession = null
        _tvPairing.value = TvPairingUiState(TvPairingPhase.Loading)
        pairingJob = viewModelScope.launch {
            old?.let { cancelOldSession(it) }
            try {
                // Stored at once, so stopTvPairing during the loop can cancel it on the server.
                val session = TvPairingClient.create().also { pairingSession = it }
                val qr = withContext(Dispatchers.Default) { createPairingQrBitmap(session) }
                val deadline = System.currentTimeMillis() + session.seconds * 1000L
                while (true) {
                    // Rounds up, so 1500 ms gives 2 and 1 ms gives 1. The countdown never shows 0
                    // while time remains.
                    val left = ((deadline - System.currentTimeMillis() + 999) / 1000).toInt()
                    if (left <= 0) {
                        _tvPairing.value = TvPairingUiState(TvPairingPhase.Expired)
                        break
                    }
                    _tvPairing.value = TvPairingUiState(TvPairingPhase.Waiting, qr, session.code, left)
                    val link = TvPairingClient.poll(session)
                    if (link != null) {
                        _tvPairing.value = TvPairingUiState(TvPairingPhase.Importing)
                        startTvPairingImport(link, viewModelScope)
                        // Read right after startTvPairingImport returns. If the state does not
                        // match, the IllegalStateException goes to the generic catch: the phase
                        // becomes Error and the session is not acknowledged.
                        check(pairingImportAccepted(_routingState.value, link)) { "TV pairing import refused" }
                        TvPairingClient.acknowledge(session)
                        // Done only on confirmed success. An accepted link still waiting shows
                        // Pending.
                        val phase = if (_routingState.value.clientUpdateSucceeded == true) TvPairingPhase.Done else TvPairingPhase.Pending
                        _tvPairing.value = TvPairingUiState(phase)
                        break
                    }
                    // Each round is one poll plus one second, so the countdown steps about once
                    // per round.
                    delay(1_000)
                }
                // Cleared only on a normal end. After an error the session stays set, so a later
                // stop still cancels it.
                pairingSession = null
            } catch (error: TvPairingClient.Unavailable) {
                _tvPairing.value = TvPairingUiState(TvPairingPhase.Expired)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _tvPairing.value = TvPairingUiState(TvPairingPhase.Error)
            }
        }
    }

    /** Ends the pairing session, telling the pairing server, and hides its dialog. */
    fun stopTvPairing() {
        pairingJob?.cancel()
        pairingJob = null
        _tvPairing.value = null
        // Launched apart from pairingJob, which was just cancelled, so the server still hears of
        // the cancel.
        pairingSession?.let { old -> viewModelScope.launch { cancelOldSession(old) } }
        pairingSession = null
    }

    /**
     * The preference key and rules link that setUseBuiltInRouting uses.
     */
    companion object {
        const val PREF_BUILT_IN_ROUTING = "pref_shift_builtin_routing"
        const val BUILT_IN_RULES_URL = "https://rules.example/shift-vpn/rules.conf"
    }
}
