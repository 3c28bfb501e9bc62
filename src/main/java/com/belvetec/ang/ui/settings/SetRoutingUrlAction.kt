/*
 * Passes an entered rules link to the settings view model, which stores it.
 */
package com.belvetec.ang.ui.settings

class SetRoutingUrlAction(
    private val viewModel: SettingsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setRulesUrl(value)
    }
}
