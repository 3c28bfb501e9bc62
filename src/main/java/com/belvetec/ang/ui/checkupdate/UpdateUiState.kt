package com.belvetec.ang.ui.checkupdate

import com.belvetec.ang.handler.WebsiteUpdate
import java.io.File

/**
 * Sealed, so every `when` must cover each case. The later states carry the update so its details
 * stay available at each step.
 */
sealed interface UpdateUiState {
    /** Initial state */
    data object Idle : UpdateUiState

    /** Checking for updates */
    data object Checking : UpdateUiState

    /** No update */
    data object UpToDate : UpdateUiState

    /** New version available */
    data class Available(val update: WebsiteUpdate) : UpdateUiState

    /** Downloading */
    data class Downloading(val update: WebsiteUpdate) : UpdateUiState

    /** The downloaded file is ready and can be installed. */
    data class ReadyToInstall(val update: WebsiteUpdate, val apk: File) : UpdateUiState

    /** Error */
    data object Error : UpdateUiState
}
