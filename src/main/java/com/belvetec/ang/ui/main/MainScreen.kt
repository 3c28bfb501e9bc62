package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import java.util.Locale

private val MatrixGreen = Color(0xFF68FF7A)

private val MatrixWhite = Color(0xFFF2F7F3)

private val TerminalFont = FontFamily.Monospace

// Stores the new smart-routing choice, bumps the refresh counter and forwards the action.
private fun onSmartRoutingChanged(onAction: (MainAction) -> Unit, smartEnabled: MutableState<Boolean>, routeRefreshTick: MutableState<Int>, enabled: Boolean) {
    // Local state is written before the action is forwarded, so the UI already shows the new
    // choice when the action is handled.
    smartEnabled.value = enabled
    // The counter changes on every call, even when the same choice is sent again, so anything
    // reading it sees a new value each time.
    routeRefreshTick.value = routeRefreshTick.value + 1
    onAction(MainAction.SetSmartRouting(enabled))
}

@Composable
private fun MatrixHeader(onOpenSettings: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(MatrixGreen),
        )
        // weight(1f) lets the title take the remaining width, which keeps the settings button at
        // the far end. Uppercasing follows the device locale's casing rules.
        Text(
            stringResource(R.string.app_name).uppercase(Locale.getDefault()),
            Modifier
                .weight(1f)
                .padding(start = 10.dp),
            color = MatrixWhite,
            fontFamily = TerminalFont,
            letterSpacing = 1.4.sp,
            fontWeight = FontWeight.Bold,
        )
        IconButton(onClick = onOpenSettings) {
            // The settings title doubles as the icon's content description for screen readers.
            Icon(
                Icons.Filled.Settings,
                stringResource(R.string.title_settings),
                tint = MatrixWhite,
            )
        }
    }
}
