/*
 * Hosts the settings screen and wires its callbacks. A scan result is trimmed and imported as a
 * connection on the view model's own scope. A chosen document is read whole as text and passed on
 * as routing rules. The remaining callbacks open the per-app proxy, advanced routing or update
 * screens, or close this one.
 */
package com.belvetec.ang.ui.settings

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.checkupdate.CheckUpdateActivity

/** Host of the settings screen: it gives each of the screen's callbacks its job. */
class SettingsActivity : BaseComponentActivity() {
    private val viewModel: SettingsViewModel by viewModels()

    /** The QR scanner: its result is the scanned text. */
    private val scanner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra(SCAN_RESULT)?.let { viewModel.importConnection(it.trim(), viewModel.viewModelScope) }
    }

    /**
     * The picker accepts any MIME type. A cancelled pick gives a null uri and does nothing, and
     * use closes the reader after the text is passed on.
     */
    private val rulesFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { contentResolver.openInputStream(it) }?.bufferedReader()?.use { viewModel.importRoutingRules(it.readText()) }
    }

    @Composable
    override fun ScreenContent() {
        ShiftSettingsScreen(
            viewModel = viewModel,
            onBackClick = ::finish,
            onScanConnection = { scanner.launch(Intent(SCAN_ACTION)) },
            onChooseFile = { rulesFile.launch(arrayOf("*/*")) },
            onChooseApps = { startActivity(Intent(this, PerAppProxyActivity::class.java)) },
            onOpenAdvancedRouting = { startActivity(Intent(this, RoutingRulesetsActivity::class.java)) },
            onOpenAppUpdate = { startActivity(Intent(this, CheckUpdateActivity::class.java)) },
        )
    }

    companion object {
        /**
         * Intent action that an external barcode scanner answers. It returns the text in the
         * SCAN_RESULT extra.
         */
        const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
        const val SCAN_RESULT = "SCAN_RESULT"
    }
}
