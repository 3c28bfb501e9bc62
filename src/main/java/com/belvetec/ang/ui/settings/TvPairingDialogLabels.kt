/*
 * Keeps the pairing dialog's labels as top-level composable lambdas that read their string
 * resource on each composition; RowScope ones fit TextButton content.
 */
package com.belvetec.ang.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

// Stateless text and TextButton content lambdas used by TvPairingDialog.
internal val tvPairingRetryButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.shift_update_retry)) }

internal val tvPairingCloseButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.action_close)) }

/**
 * Same string as the settings screen's pair button, but without a RowScope receiver.
 */
internal val tvPairingButtonText: @Composable () -> Unit =
    { Text(stringResource(R.string.shift_tv_pair_button)) }
