/*
 * Hosts the main screen and routes its actions to MainViewModel. Starting the VPN first asks the
 * system for VPN consent when needed, and the consent result starts the service only if the user
 * agreed.
 */
package com.belvetec.ang.ui.main

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.settings.SettingsActivity

/** The phone launcher: the main screen, its actions, and the way to the settings. */
class MainActivity : BaseComponentActivity() {
    private val mainViewModel: MainViewModel by viewModels()

    /**
     * Registered as a field, since result launchers must be registered before the activity is
     * started.
     */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) mainViewModel.startService()
    }

    @Composable
    override fun ScreenContent() {
        // The screen reports actions to onAction and navigation through the trailing lambda.
        MainScreen(mainViewModel, ::onAction) { destination ->
            when (destination) {
                MainDestination.Settings -> startActivity(Intent(this, SettingsActivity::class.java))
            }
        }
    }

    private fun onAction(action: MainAction) {
        when (action) {
            is MainAction.SelectServer -> mainViewModel.selectServer(action.guid)
            is MainAction.SetSmartRouting -> mainViewModel.setSmartRouting(action.enabled)
            MainAction.ToggleService -> when {
                // A running service is stopped whether or not its connection was verified.
                mainViewModel.uiState.value.isRunning -> mainViewModel.stopService()
                // prepare gives the consent screen to show first, or null once the user agreed.
                else -> VpnService.prepare(this)?.let(vpnConsent::launch) ?: mainViewModel.startService()
            }
        }
    }
}
