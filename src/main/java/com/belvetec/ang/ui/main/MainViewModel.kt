/*
 * Keeps the main screen's state: the subscription groups and their server lists read from
 * MmkvManager, and the connection state driven by status updates from ShiftVpnService. Top-level
 * pure helpers pick the selected group, compute the remaining connecting-animation time and turn
 * traffic counters into differences. The view model publishes one MainUiState flow plus one
 * ServerGroupUiState flow per group. Group lists are cached in groupDataCache under cacheMutex and
 * loaded under a per-group mutex. setupGroupTab cancels the earlier setup and preload jobs before
 * relaunching loadGroupTabs. Each service status passes through onServiceStatus, which compares it
 * with the previous status.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.service.ShiftVpnService
import com.belvetec.ang.ui.base.BaseViewModel
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Example: ids [a, b], current "c", persisted "b", forceRefresh false: "c" is preferred but
 * missing, so the result is "a". With forceRefresh true the same call gives "b".
 */
fun resolveSelectedGroupId(
    availableIds: List<String>,
    currentId: String,
    persistedId: String,
    forceRefresh: Boolean
): String {
    val preferredId = if (forceRefresh) persistedId else currentId
    return when {
        availableIds.isEmpty() -> ""
        preferredId in availableIds -> preferredId
        else -> availableIds.first()
    }
}

/**
 * Gives the time left until 1800 ms have passed since startedAt, and never less than 0. If now is
 * before startedAt, elapsed time counts as 0 and the full 1800 is returned. Example: started 500
 * ms ago gives 1300; started 2000 ms ago gives 0.
 */
fun connectionAnimationDelayMillis(startedAt: Long, now: Long): Long {
    return (1800L - (now - startedAt).coerceAtLeast(0L))
        .coerceAtLeast(0L)
}

/**
 * A negative input, or a counter that fell below its baseline, yields 0 instead of a negative
 * count. Example: (5000, 1200) gives 3800, and (100, 1200) gives 0.
 */
fun sessionTrafficDelta(current: Long, baseline: Long): Long {
    return if (current >= 0L && baseline >= 0L && current >= baseline) {
        current - baseline
    } else {
        0L
    }
}

/**
 * onServiceStatus uses this for upload and download rates, with the prior status as previous. As
 * above, a negative or shrinking counter gives 0.
 */
fun sessionTrafficSpeed(current: Long, previous: Long): Long {
    return if (current >= 0L && previous >= 0L && current >= previous) {
        current - previous
    } else {
        0L
    }
}

/** The main screen's view model: groups and servers from the store, the connection from [ShiftVpnService]. */
class MainViewModel(application: Application) : BaseViewModel(application) {
    /** Where the groups and the selection are read. */
    object MainDataSource {
        fun getSubscriptions(): List<SubscriptionCache> = MmkvManager.decodeSubscriptions()
        fun getSelectServer(): String? = MmkvManager.getSelectServer()
    }

    /**
     * loadGroupTabs and sortByTestResultsInternal read subscriptions through this.
     */
    internal val dataSource = MainDataSource
    /**
     * The smart-routing flag starts from settings and defaults to true when it was never stored.
     */
    internal val _uiState = MutableStateFlow(MainUiState(smartRoutingEnabled = MmkvManager.decodeSettingsBool(ShiftVpnService.PREF_SMART_ROUTING, true)))
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Guards groupDataCache, a plain HashMap that IO coroutines touch; every read, write and clear
     * in the shown code takes this lock.
     */
    internal val cacheMutex = Mutex()
    internal val groupDataCache = HashMap<String, List<ServersCache>>()
    /**
     * Holds the writable per-group flows. groupServerFlows holds the read-only views of those same
     * flows, and loadGroupTabs prunes both when groups disappear.
     */
    internal val groupUiFlows = ConcurrentHashMap<String, MutableStateFlow<ServerGroupUiState>>()
    internal val groupServerFlows = ConcurrentHashMap<String, StateFlow<ServerGroupUiState>>()
    /**
     * One mutex per group id, so the first-page load and the preload of the same group run one
     * after the other.
     */
    internal val groupLoadMutexes = ConcurrentHashMap<String, Mutex>()
    /**
     * Completed after the selected group is shown, or in loadGroupTabs' finally block on failure;
     * both sites check isCompleted first.
     */
    internal val initialPageReady = CompletableDeferred<Unit>()
    internal var preloadJob: Job? = null
    /**
     * IO with parallelism 1, so preload loads run one at a time.
     */
    internal val preloadDispatcher = Dispatchers.IO.limitedParallelism(1)
    private var setupJob: Job? = null
    /**
     * Set in startService and read for the animation delay; connectedAt marks verification and is
     * the base for the session duration.
     */
    private var connectStartedAt = 0L
    private var connectedAt = 0L
    /**
     * The previous status, used for the speed differences and to tell whether the service was
     * already running.
     */
    private var lastStatus = ShiftVpnService.Status()

    init {
        setupGroupTab(forceRefresh = false)
        // Statuses are handled one at a time: the next one is processed only after onServiceStatus
        // returns, including its delay.
        viewModelScope.launch { ShiftVpnService.state.collect(::onServiceStatus) }
        viewModelScope.launch {
            SettingsChangeManager.changes.collect {
                // On each change event, a forced group refresh and a service restart each depend
                // on take for their own change kind. The restart also requires the service to be
                // running.
                if (SettingsChangeManager.take(SettingsChangeManager.Change.SetupGroupTab)) setupGroupTab(forceRefresh = true)
                if (SettingsChangeManager.take(SettingsChangeManager.Change.RestartService) && _uiState.value.isRunning) {
                    ShiftVpnService.start(getApplication())
                }
            }
        }
    }

    /**
     * Returns the read-only view of the same backing flow for an id, creating it lazily.
     */
    fun serverGroupState(groupId: String): StateFlow<ServerGroupUiState> =
        groupServerFlows.getOrPut(groupId) { mutableServerGroupState(groupId).asStateFlow() }

    /**
     * Starts an id with a default ServerGroupUiState. loadGroupTabs calls this for every group, so
     * each tab has a flow before its data arrives.
     */
    internal fun mutableServerGroupState(groupId: String): MutableStateFlow<ServerGroupUiState> =
        groupUiFlows.getOrPut(groupId) { MutableStateFlow(ServerGroupUiState()) }

    fun setupGroupTab(forceRefresh: Boolean) {
        // Cancelling first makes an older setup or preload stop at its next suspension point
        // instead of publishing the old group list.
        setupJob?.cancel()
        preloadJob?.cancel()
        setupJob = viewModelScope.launch(Dispatchers.IO) { loadGroupTabs(forceRefresh) }
    }

    /**
     * The persisted id comes from the "cache_subscription_id" setting; a missing value becomes
     * empty.
     */
    internal fun resolveSelectedGroup(groups: List<GroupMapItem>, forceRefresh: Boolean): String = resolveSelectedGroupId(
        groups.map { it.id }, _uiState.value.selectedGroupId, MmkvManager.decodeSettingsString("cache_subscription_id").orEmpty(), forceRefresh,
    )

    /**
     * Without forceRefresh, a cached list returns straight from loadGroup, because the lambda is
     * inline. Otherwise each guid is decoded, guids whose config doesn't decode are dropped, and
     * the result replaces the cache entry.
     */
    internal suspend fun loadGroup(groupId: String, forceRefresh: Boolean): List<ServersCache> =
        groupLoadMutexes.getOrPut(groupId) { Mutex() }.withLock {
            if (!forceRefresh) cacheMutex.withLock { groupDataCache[groupId] }?.let { return it }
            val servers = MmkvManager.decodeServerList(groupId).mapNotNull { guid -> MmkvManager.decodeServerConfig(guid)?.let { ServersCache(guid, it) } }
            cacheMutex.withLock { groupDataCache[groupId] = servers }
            servers
        }

    internal fun updateGroupUi(groupId: String, servers: List<ServersCache>) {
        // Publishes one row per server (guid and remarks) and clears isLoading.
        mutableServerGroupState(groupId).value = ServerGroupUiState(servers, servers.map { ServerRowUiModel(it.guid, it.profile.remarks) }, isLoading = false)
    }

    /** Group ids from [startIndex] outwards: the start, then one right, one left, and so on. */
    internal fun radialPreloadOrder(groups: List<GroupMapItem>, startIndex: Int): List<String> =
        groups.indices.sortedBy { abs(it - startIndex) * 2 + if (it < startIndex) 1 else 0 }.map { groups[it].id }

    internal suspend fun preloadGroupTab(groupIds: List<String>, forceRefresh: Boolean) {
        // The first id is the selected group, which loadGroupTabs has already shown. Example: 4
        // groups, start 1: the keys are 3, 0, 2, 4, so the order is [1, 2, 0, 3], and this loads
        // 2, 0, 3.
        groupIds.drop(1).forEach { updateGroupUi(it, loadGroup(it, forceRefresh)) }
    }

    fun sortByTestResultsAsync() {
        viewModelScope.launch(Dispatchers.IO) { sortByTestResultsAsyncBody() }
    }

    /** Orders each group's servers by their last measured delay; servers never measured go last. */
    internal fun sortByTestResultsInternal() {
        dataSource.getSubscriptions().forEach { subscription ->
            val servers = MmkvManager.decodeServerList(subscription.guid)
            // A delay of 0 or below also maps to Long.MAX_VALUE. sortedBy is stable, so ties keep
            // their stored order. Example: delays [300, none, 120] become [120, 300, none].
            val sorted = servers.sortedBy { MmkvManager.decodeServerDelayMillis(it)?.takeIf { delay -> delay > 0 } ?: Long.MAX_VALUE }
            MmkvManager.encodeServerList(subscription.guid, sorted)
        }
    }

    internal fun toastError(message: Int) {
        // viewModelScope dispatches on the main thread, so the Toast can be requested from IO
        // coroutines.
        viewModelScope.launch { Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show() }
    }

    fun selectServer(guid: String) {
        // The selection is persisted first, then mirrored into the UI state.
        MmkvManager.setSelectServer(guid)
        _uiState.update { it.copy(selectedGuid = guid) }
    }

    fun setSmartRouting(enabled: Boolean) {
        MmkvManager.encodeSettings(ShiftVpnService.PREF_SMART_ROUTING, enabled)
        _uiState.update { it.copy(smartRoutingEnabled = enabled) }
    }

    /** Starts the connection; the VPN consent is the caller's. */
    fun startService() {
        // This timestamp is used once the service reports a positive delay.
        connectStartedAt = System.currentTimeMillis()
        // Clearing verification lets the next positive delay take the verification branch.
        _uiState.update { it.copy(isConnecting = true, isConnectionVerified = false) }
        ShiftVpnService.start(getApplication())
    }

    fun stopService() = ShiftVpnService.stop(getApplication())

    private suspend fun onServiceStatus(status: ShiftVpnService.Status) {
        val previous = lastStatus
        lastStatus = status
        when {
            // A negative delay while running counts as a failure: the service is stopped, the
            // flags are reset and a toast is shown.
            status.failed || (status.running && status.delayMillis < 0) -> {
                if (status.running) ShiftVpnService.stop(getApplication())
                _uiState.update { it.copy(isConnecting = false, isRunning = false, isConnectionVerified = false) }
                toastError(com.belvetec.ang.R.string.toast_failure)
            }
            !status.running -> _uiState.update {
                // isConnecting survives only if the previous status wasn't running either. So a
                // stop during startup keeps the spinner, while a stop after running clears it.
                it.copy(isRunning = false, isConnecting = it.isConnecting && !previous.running, isConnectionVerified = false,
                    connectionDurationSeconds = 0, downloadBytesPerSecond = 0, uploadBytesPerSecond = 0)
            }
            // This branch runs on the first positive delay before verification. isRunning is set
            // at once, and verification waits for the rest of the 1800 ms.
            status.delayMillis > 0 && !_uiState.value.isConnectionVerified -> {
                _uiState.update { it.copy(isRunning = true) }
                // The connecting animation plays out before the screen turns connected.
                delay(connectionAnimationDelayMillis(connectStartedAt, System.currentTimeMillis()))
                connectedAt = System.currentTimeMillis()
                // The measured delay is stored on the selected server; sortByTestResultsInternal
                // orders by it.
                MmkvManager.getSelectServer()?.let { MmkvManager.encodeServerDelayMillis(it, status.delayMillis) }
                _uiState.update { it.copy(isConnecting = false, isConnectionVerified = true) }
                loadSubscriptionUsage()
            }
            else -> _uiState.update {
                it.copy(
                    isRunning = true,
                    connectionDurationSeconds = if (it.isConnectionVerified) (System.currentTimeMillis() - connectedAt) / 1000 else 0,
                    uploadBytesPerSecond = sessionTrafficSpeed(status.uplink, previous.uplink),
                    downloadBytesPerSecond = sessionTrafficSpeed(status.downlink, previous.downlink),
                )
            }
        }
    }

    /** The usage of the selected server's subscription, from its subscription-userinfo header. */
    private suspend fun loadSubscriptionUsage() {
        // Returns early, leaving the earlier usage in place, when there is no selected server, its
        // config doesn't decode or it has no subscriptionId.
        val group = MmkvManager.getSelectServer()?.let(MmkvManager::decodeServerConfig)?.subscriptionId ?: return
        val url = MmkvManager.decodeSubscription(group)?.url ?: return
        val usage = SubscriptionUsageLoader.load(url, group)
        _uiState.update { it.copy(subscriptionUsage = usage) }
    }
}
