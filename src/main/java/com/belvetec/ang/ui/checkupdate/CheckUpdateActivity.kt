package com.belvetec.ang.ui.checkupdate

import android.content.Intent
import android.net.Uri
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.ui.base.BaseComponentActivity

/**
 * Host for the Check-for-update screen. Owns only what must live in an
 * activity: the FileProvider intent for the downloaded APK and the
 * install-permission settings round-trip.
 */
class CheckUpdateActivity : BaseComponentActivity() {
    private val viewModel: CheckUpdateViewModel by viewModels()

    /** A fetched APK waiting on the user's "allow install from this source". */
    private var pendingApk: java.io.File? = null

    @Composable
    override fun ScreenContent() {
        val uiState by viewModel.state.collectAsStateWithLifecycle()

        LaunchedEffect(Unit) { viewModel.checkForUpdates() }
        // Keyed on the state, so this reruns each time the state changes; a ReadyToInstall state
        // starts the install flow once per change, not on every recomposition.
        LaunchedEffect(uiState) {
            val ready = uiState as? UpdateUiState.ReadyToInstall
            ready?.let { requestInstall(it.apk) }
        }

        CheckUpdateScreen(
            state = uiState,
            onBack = { finish() },
            onRetryCheck = viewModel::checkForUpdates,
            onDownloadOption = viewModel::downloadUpdate
        )
    }

    override fun onResume() {
        super.onResume()
        // Back from the install-permission settings screen: carry on.
        pendingApk?.let { apk ->
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O
                || packageManager.canRequestPackageInstalls()
            ) {
                // Cleared before opening the installer so a later resume does not launch it again.
                pendingApk = null
                openInstaller(apk)
            }
        }
    }

    private fun requestInstall(apk: java.io.File) {
        // Below API 26 there is no per-app install permission, and canRequestPackageInstalls is
        // only available from 26.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
            && !packageManager.canRequestPackageInstalls()
        ) {
            pendingApk = apk
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
            return
        }
        openInstaller(apk)
    }

    private fun openInstaller(apk: java.io.File) {
        // Throws if no FileProvider declares this authority or the file lies outside its
        // configured paths.
        val uri = FileProvider.getUriForFile(this, "$packageName.cache", apk)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Without this grant the installer cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(installIntent)
    }
}
