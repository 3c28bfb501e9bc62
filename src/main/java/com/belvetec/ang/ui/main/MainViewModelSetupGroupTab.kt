/*
 * Does setupGroupTab's work: reads the subscriptions, publishes the group list and selection, and
 * drops state for groups that are gone. It then shows the selected group and launches the preload
 * of the rest in radial order. Errors other than cancellation are logged and swallowed, and
 * initialPageReady is completed on every path.
 */
package com.belvetec.ang.ui.main

import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal suspend fun MainViewModel.loadGroupTabs(forceRefresh: Boolean) {
    try {
        if (forceRefresh) {
            // A forced refresh empties the cache, so loadGroup reads the store.
            cacheMutex.withLock { groupDataCache.clear() }
        }
        val subscriptions = dataSource.getSubscriptions()
        val groupMap = subscriptions.map { GroupMapItem(it.guid, it.subscription.remarks) }
        val startId = resolveSelectedGroup(groupMap, forceRefresh)
        val groupIds = groupMap.mapTo(HashSet()) { it.id }
        // Drop per-group state for groups that no longer exist
        groupUiFlows.keys.removeAll { it !in groupIds }
        groupServerFlows.keys.removeAll { it !in groupIds }
        groupLoadMutexes.keys.removeAll { it !in groupIds }
        _uiState.update {
            it.copy(
                groups = groupMap,
                selectedGroupId = startId,
                selectedGuid = dataSource.getSelectServer()
            )
        }
        // Creates each group's flow before any data is loaded.
        groupMap.forEach { group ->
            mutableServerGroupState(group.id)
        }

        if (groupMap.isEmpty()) {
            cacheMutex.withLock { groupDataCache.clear() }
            // An empty group list resolves to the empty id, so that flow gets a non-loading, empty
            // state.
            mutableServerGroupState("").value = ServerGroupUiState(isLoading = false)
        } else {
            val firstItem = loadGroup(startId, forceRefresh)
            updateGroupUi(startId, firstItem)
            if (!initialPageReady.isCompleted) {
                initialPageReady.complete(Unit)
            }

            val preloadOrderIds = radialPreloadOrder(
                groups = groupMap,
                startIndex = groupMap.indexOfFirst { it.id == startId }.coerceAtLeast(0)
            )
            // Stored so the next setupGroupTab can cancel it.
            preloadJob = viewModelScope.launch(preloadDispatcher) {
                preloadGroupTab(preloadOrderIds, forceRefresh)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation from setupGroupTab ends the job instead of being logged as
        // a failure.
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.example.client", "Failed to set up group tabs", e)
    } finally {
        if (!initialPageReady.isCompleted) {
            initialPageReady.complete(Unit)
        }
    }
}
