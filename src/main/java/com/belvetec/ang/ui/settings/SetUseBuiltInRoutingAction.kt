/*
 * Passes the built-in routing switch's value to the settings view model.
 */
package com.belvetec.ang.ui.settings

class SetUseBuiltInRoutingAction(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setUseBuiltInRouting(value)
    }
}
