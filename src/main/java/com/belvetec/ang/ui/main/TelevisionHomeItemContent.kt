/*
 * Draws the server row at an index and marks it selected when its guid equals the state's selected
 * guid; clicks go through a remembered selection handler.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Renders one server row of the television server list.
internal class TelevisionHomeItemContent(
    private val items: List<ServerRowUiModel>,
    private val state: MainUiState,
    private val onAction: (MainAction) -> Unit,
    private val showServers: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val server = items[index]
        // Remembered per callback, server and flag, so recomposition reuses the same handler
        // instance until one of these changes.
        val action = remember(onAction, server, showServers) {
            SelectServerAction(onAction, server, showServers)
        }
        TelevisionAction(
            label = friendlyLocationName(server.remarks),
            accent = MaterialTheme.colorScheme.primary,
            selected = server.guid == state.selectedGuid,
            onClick = action
        )
    }
}
