/*
 * Starts a rules download through the settings view model.
 */
package com.belvetec.ang.ui.settings

class UpdateRoutingRulesAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.updateRules()
    }
}
