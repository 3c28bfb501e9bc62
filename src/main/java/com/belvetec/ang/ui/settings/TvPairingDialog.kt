/*
 * Renders a modal dialog that walks a TV pairing through its phases, drawn entirely from the
 * TvPairingUiState the caller passes in. The phase picks the confirm button and the body. Error
 * and Expired show a retry button; every other phase shows a close button, disabled while
 * Importing. The body is a QR image with a grouped code and a countdown while Waiting with a QR
 * present, otherwise an optional spinner and a status message. The dialog never changes state
 * itself: the caller updates it and reacts through onClose and onRetry.
 */
package com.belvetec.ang.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.belvetec.ang.R

@Composable
fun TvPairingDialog(state: TvPairingUiState,onClose: () -> Unit,onRetry: () -> Unit,) {
    // Back presses and outside taps are ignored while Importing, so an import in progress cannot
    // be dismissed from here.
    AlertDialog(onDismissRequest = { if (state.phase != TvPairingPhase.Importing) onClose() },confirmButton = {
            if (state.phase == TvPairingPhase.Error || state.phase == TvPairingPhase.Expired) {
                TextButton(onClick = onRetry) {
                    Text(stringResource(R.string.shift_access_import_retry))
                }
            } else {
                TextButton(onClick = onClose,enabled = state.phase != TvPairingPhase.Importing) {
                    Text(stringResource(R.string.shift_access_continue_now))
                }
            }
        },title = { Text(stringResource(R.string.shift_access_loading))},text = {
            if (state.phase == TvPairingPhase.Waiting && state.qr != null) {
                Row(verticalAlignment = Alignment.CenterVertically,horizontalArrangement = Arrangement.spacedBy(22.dp),) {
                    // The fixed white background and padding keep a light margin around the QR
                    // regardless of the theme's colours.
                    Image(bitmap = state.qr.asImageBitmap(),contentDescription = null,modifier = Modifier.size(220.dp).background(Color.White).padding(10.dp),)
                    Column(modifier = Modifier.weight(1f),verticalArrangement = Arrangement.spacedBy(12.dp),) {
                        Text(stringResource(R.string.shift_tv_pair_instructions),style = MaterialTheme.typography.bodyLarge,)
                        // Groups the code in threes for reading. For example, "123456" shows as
                        // "123 456", and a leftover forms a shorter last group ("1234567" gives
                        // "123 456 7").
                        Text(stringResource(R.string.shift_tv_pair_code,state.code.chunked(3).joinToString(" ")),style = MaterialTheme.typography.titleMedium,)
                        Text(stringResource(R.string.shift_tv_pair_time,state.seconds),style = MaterialTheme.typography.bodyMedium,)
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp),) {
                    if (state.phase == TvPairingPhase.Loading || state.phase == TvPairingPhase.Importing) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                    }
                    // Loading, Importing and Waiting without a QR all share the loading message.
                    Text(stringResource(
                            when (state.phase) {
                                TvPairingPhase.Done -> R.string.shift_access_success
                                TvPairingPhase.Pending -> R.string.shift_access_saved_offline
                                TvPairingPhase.Expired -> R.string.shift_tv_pair_expired
                                TvPairingPhase.Error -> R.string.shift_tv_pair_error
                                else -> R.string.shift_access_loading
                            },),)
                }
            }
        },properties = DialogProperties(usePlatformDefaultWidth = false),modifier = Modifier.widthIn(max = 700.dp).padding(24.dp),)
}
