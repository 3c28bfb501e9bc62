/*
 * Starts a TV pairing session through the settings view model.
 */
package com.belvetec.ang.ui.settings

class StartTvPairingAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startTvPairing()
    }
}
