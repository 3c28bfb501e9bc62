/*
 * A no-argument callback that reports the chosen server's guid to the action handler, then sets
 * the shared visibility flag to false.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

// Selects the server and closes the server list.
internal class SelectServerAction(
    private val onAction: (MainAction) -> Unit,
    private val server: ServerRowUiModel,
    private val showServers: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        onAction(MainAction.SelectServer(server.guid))
        showServers.value = false
    }
}
