package com.belvetec.ang.ui.tv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.util.DevicePolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.pritaren.shiftdirect.DirectScreen
import ru.pritaren.shiftdirect.Phase
import java.io.File

/**
 * Android TV launcher screen. It finishes itself on non-TV devices and otherwise drives the
 * connection and the update flow through [LocalTvViewModel].
 */
class LocalTvActivity : BaseComponentActivity() {
    private val model: LocalTvViewModel by viewModels()

    private val vpnPermission =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            // Start only once the VPN consent has been granted.
            if (result.resultCode == Activity.RESULT_OK) model.onAction(LocalTvAction.Start)
        }

    /**
     * Re-check after the user returns from the system "Install unknown apps" settings; only
     * when actually granted does the same guarded request fire again.
     */
    private val installPermission =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            lifecycleScope.launch {
                val allowed =
                    withContext(Dispatchers.IO) {
                        // canRequestPackageInstalls exists only from API 26; older releases have
                        // no per-app install grant, so the check counts as passed.
                        Build.VERSION.SDK_INT < 26 || packageManager.canRequestPackageInstalls()
                    }
                if (allowed) requestInstall()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() does not end onCreate early, so the later callbacks and ScreenContent each
        // repeat the television check.
        if (!DevicePolicy.isTelevision(this)) finish()
    }

    @Composable
    override fun ScreenContent() {
        if (!DevicePolicy.isTelevision(this)) return
        val runtimeState by model.state.collectAsStateWithLifecycle()
        val updateState by model.update.collectAsStateWithLifecycle()
        // Offer the install when the update phase changes while the screen is resumed.
        LaunchedEffect(updateState.phase) {
            // Because of the short-circuit, takeInstallOffer is never called while the screen is
            // below RESUMED, so a pending offer stays for onResume to take.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && model.takeInstallOffer()) requestInstall()
        }
        DirectScreen(
            state = runtimeState,
            update = updateState,
            onCheck = { model.onAction(LocalTvAction.CheckUpdate) },
            onDownload = { model.onAction(LocalTvAction.DownloadUpdate) },
            onInstall = ::requestInstall,
            onRetry = { model.onAction(LocalTvAction.Retry) },
            onToggle = {
                if (runtimeState?.phase == Phase.Active || runtimeState?.phase == Phase.Starting) {
                    // Starting counts as connected, so pressing the button during startup stops
                    // the pending start instead of starting again.
                    model.onAction(LocalTvAction.Stop)
                } else {
                    // prepare returns null when VPN consent is already held; otherwise the
                    // returned intent asks the user first.
                    val intent = VpnService.prepare(this)
                    if (intent == null) model.onAction(LocalTvAction.Start) else vpnPermission.launch(intent)
                }
            },
        )
    }

    /**
     * The single install gate: checks [PackageManager.canRequestPackageInstalls] on
     * [Dispatchers.IO]; when not yet granted it opens the per-app "Install unknown apps" settings,
     * otherwise it starts the system installer with a FileProvider content URI. Any failure is
     * reported to the model.
     */
    private fun requestInstall() {
        // A null result means there is no artifact to install, and nothing is launched.
        val artifact = model.readyForInstall() ?: return
        lifecycleScope.launch {
            try {
                val granted =
                    withContext(Dispatchers.IO) {
                        Build.VERSION.SDK_INT < 26 || packageManager.canRequestPackageInstalls()
                    }
                if (!granted) {
                    installPermission.launch(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName"),
                        ),
                    )
                } else {
                    // A FileProvider content URI, never the internal download path.
                    val uri =
                        withContext(Dispatchers.IO) {
                            // getUriForFile throws IllegalArgumentException when the file is
                            // outside the provider's configured paths; the catch below reports it
                            // to the model.
                            FileProvider.getUriForFile(this@LocalTvActivity, "$packageName.updates", artifact)
                        }
                    // The read grant lets the installer open the content URI; an
                    // ActivityNotFoundException here is also reported to the model.
                    startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                }
            } catch (e: Exception) {
                model.installerFailed(e)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!DevicePolicy.isTelevision(this)) return
        // Re-offer a pending install, e.g. after returning from the settings grant;
        // `takeInstallOffer` consumes the offer.
        if (model.takeInstallOffer()) requestInstall()
    }

    // Attach the model only while the Activity is visible, and only on TV devices.
    override fun onStart() {
        super.onStart()
        if (DevicePolicy.isTelevision(this)) model.attach()
    }

    override fun onStop() {
        // Detach runs before super.onStop, the mirror of attach running after super.onStart.
        if (DevicePolicy.isTelevision(this)) model.detach()
        super.onStop()
    }
}
