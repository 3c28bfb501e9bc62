/*
 * Drives a check-for-update screen in which the activity collects the view model's state, renders
 * it through CheckUpdateScreen, and turns a ReadyToInstall state into an APK install intent.
 * Button clicks go back to the view model as a check or a download call, while the activity
 * handles the platform steps. On Android O and later without install permission, the APK is kept
 * in pendingApk and the unknown-sources settings screen opens; onResume then carries on once
 * permission is granted. CheckUpdateScreen holds no state of its own and derives its summary,
 * button label, button action and enabled state from the state value.
 */
package com.belvetec.ang.ui.checkupdate

import android.content.Intent
import android.net.Uri
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.WebsiteUpdate
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar

/**
 * Host for the Check-for-update screen. Owns only what must live in an
 * activity: the FileProvider intent for the downloaded APK and the
 * install-permission settings round-trip.
 */
class CheckUpdateActivity : BaseComponentActivity() {
    /**
     * Scoped to this activity by viewModels(), so its state and any check or download in progress
     * outlive configuration changes.
     */
    private val viewModel: CheckUpdateViewModel by viewModels()

    /** A fetched APK waiting on the user's "allow install from this source". */
    private var pendingApk: java.io.File? = null

    @Composable
    override fun ScreenContent() {
        val uiState by viewModel.state.collectAsStateWithLifecycle()

        // Keyed on Unit, so a check starts whenever this content enters composition, which
        // includes a recreated activity.
        LaunchedEffect(Unit) { viewModel.checkForUpdates() }
        // Saved with the screen, so a recreation with the state still ReadyToInstall does not
        // start the install flow again; any other state clears it for the next download.
        var installRequested by rememberSaveable { mutableStateOf(false) }
        // Restarts on every state change. For example, Downloading then ReadyToInstall with
        // installRequested false sets the flag and calls requestInstall once, and a later move to
        // any other state resets the flag.
        LaunchedEffect(uiState) {
            val ready = uiState as? UpdateUiState.ReadyToInstall
            if (ready == null) installRequested = false
            else if (!installRequested) { installRequested = true; requestInstall(ready.apk) }
        }

        // The back arrow finishes the activity, and the check and download callbacks forward
        // straight to the view model.
        CheckUpdateScreen(
            state = uiState,
            onBackClick = { finish() },
            onCheck = viewModel::checkForUpdates,
            onDownload = viewModel::downloadUpdate
        )
    }

    /**
     * onResume also runs on first start, when pendingApk is null and nothing happens. If the user
     * came back without granting permission, pendingApk is kept, so the next resume checks again.
     */
    override fun onResume() {
        super.onResume()
        // Back from the install-permission settings screen: carry on.
        pendingApk?.let { apk ->
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O
                || packageManager.canRequestPackageInstalls()
            ) {
                // Cleared before opening the installer so a later resume does not launch it a
                // second time.
                pendingApk = null
                openInstaller(apk)
            }
        }
    }

    /**
     * Opens the installer at once where no per-app install permission exists (below O) or where it
     * is already granted. Otherwise it defers the install to onResume.
     */
    private fun requestInstall(apk: java.io.File) {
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
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.cache", apk)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the receiving installer read the content URI, which it could not open
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(installIntent)
    }
}

@Composable
fun CheckUpdateScreen(
    state: UpdateUiState,
    onBackClick: () -> Unit,
    onCheck: () -> Unit,
    onDownload: (WebsiteUpdate) -> Unit,
) {
    // Busy covers both network phases. It shows the spinner and the top-bar indicator and disables
    // the button.
    val isBusy = state is UpdateUiState.Checking || state is UpdateUiState.Downloading

    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.shift_update_title),
                onBackClick = onBackClick,
                isBusy
            )
        },
        contentWindowInsets = WindowInsets(0)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.shift_update_installed, "1.10.22"),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )

            // Used as an expression with no else, so the compiler requires a branch for every
            // UpdateUiState, and a new state must be added here.
            val summary = when (state) {
                UpdateUiState.Idle -> stringResource(R.string.shift_update_summary)
                UpdateUiState.Checking -> stringResource(R.string.update_checking_for_update)
                UpdateUiState.UpToDate -> stringResource(R.string.update_already_latest_version)
                is UpdateUiState.Available -> stringResource(
                    R.string.update_new_version_found,
                    state.update.versionName
                )

                is UpdateUiState.Downloading -> stringResource(R.string.shift_update_downloading)
                is UpdateUiState.ReadyToInstall -> stringResource(R.string.shift_update_installer_opening)
                UpdateUiState.Error -> stringResource(R.string.shift_update_error)
            }

            // Only the Error state uses the error colour; every other summary uses
            // onSurfaceVariant.
            Text(
                text = summary,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyLarge,
                color = if (state is UpdateUiState.Error) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )

            // Release notes appear only while an update is offered and only when they contain
            // non-whitespace text.
            if (
                state is UpdateUiState.Available &&
                state.update.releaseNotes.isNotBlank()
            ) {
                Text(
                    text = state.update.releaseNotes,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            if (isBusy) {
                CircularProgressIndicator()
            }

            // A single button serves every action: with an update available it downloads that
            // update, and in Idle, UpToDate or Error it runs a new check.
            Button(
                onClick = {
                    if (state is UpdateUiState.Available) {
                        onDownload(state.update)
                    } else {
                        onCheck()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy && state !is UpdateUiState.ReadyToInstall
            ) {
                Text(
                    text = when {
                        state is UpdateUiState.Available -> stringResource(R.string.shift_update_download)
                        // Error is compared with ==, which works because it is a single object
                        // like Idle and UpToDate.
                        state == UpdateUiState.Error -> stringResource(R.string.shift_update_retry)
                        else -> stringResource(R.string.update_check_for_update)
                    }
                )
            }

            // Shown in every state, below the button.
            Text(
                text = stringResource(R.string.shift_update_android_notice),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
