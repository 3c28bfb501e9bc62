/*
 * Drives an update screen through one state flow: checkForUpdates goes from Checking to Available,
 * UpToDate or Error, and downloadUpdate goes from Downloading to ReadyToInstall or Error. Both run
 * their blocking work on the IO dispatcher and publish the outcome by writing the shared flow.
 */
package com.belvetec.ang.ui.checkupdate

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.handler.WebsiteUpdate
import com.belvetec.ang.ui.base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CheckUpdateViewModel(application: Application) : BaseViewModel(application) {

    private val _state = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    //  Check for updates
    fun checkForUpdates() {
        // Repeat calls are ignored while a check or download is in flight.
        if (_state.value is UpdateUiState.Checking || _state.value is UpdateUiState.Downloading) return
        _state.value = UpdateUiState.Checking
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception thrown by the check becomes Error, and its cause is dropped.
            val result = runCatching {
                UpdateCheckerManager.checkForUpdate()
            }.fold(
                onSuccess = { update ->
                    if (update.hasUpdate) UpdateUiState.Available(update) else UpdateUiState.UpToDate
                },
                onFailure = {
                    UpdateUiState.Error
                }
            )
            _state.value = result
        }
    }

    //  Download updates
    fun downloadUpdate(update: WebsiteUpdate) {
        // Only a running download blocks this. A download can start while a check is still
        // Checking, and whichever job finishes last sets the final state.
        if (_state.value is UpdateUiState.Downloading) return
        _state.value = UpdateUiState.Downloading(update)

        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                UpdateCheckerManager.download(getApplication(), update)
            }.fold(
                onSuccess = { file -> UpdateUiState.ReadyToInstall(update, file) },
                onFailure = { UpdateUiState.Error }
            )
            _state.value = result
        }
    }
}
