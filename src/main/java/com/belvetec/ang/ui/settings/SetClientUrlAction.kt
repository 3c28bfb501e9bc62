/*
 * Forwards a typed access link to the settings view model's editable client URL.
 */
package com.belvetec.ang.ui.settings

class SetClientUrlAction(
    private val viewModel: SettingsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setClientUrl(value)
    }
}
