/*
 * Holds the cached servers, their row models and a loading flag that starts true.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ServersCache

data class ServerGroupUiState(
    val servers: List<ServersCache> = emptyList(),
    val rows: List<ServerRowUiModel> = emptyList(),
    val isLoading: Boolean = true
)
