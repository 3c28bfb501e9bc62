package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.extension.toTrafficString
import java.util.Locale

/**
 * These colours are fully opaque; the dimmed shades come from copy(alpha) at each use.
 */
private val MatrixGreen = Color(0xFF68FF7A)
private val MatrixBlue = Color(0xFF35A7FF)
private val MatrixRed = Color(0xFFFF334F)
private val MatrixWhite = Color(0xFFF2F7F3)
private val TerminalFont = FontFamily.Monospace

@Composable
fun ConnectionReadout(
    isConnecting: Boolean,
    isRunning: Boolean,
    smartRoutingEnabled: Boolean,
    location: String?,
    durationSeconds: Long,
    downloadBytesPerSecond: Long,
    uploadBytesPerSecond: Long,
    subscriptionUsage: SubscriptionUsage?,
    television: Boolean = false
) {
    // isConnecting is checked first, so when both flags are true the label reads as connecting
    // rather than connected.
    val bigState = stringResource(
        if (isConnecting) R.string.shift_state_connecting
        else if (isRunning) R.string.shift_state_connected
        else R.string.shift_state_disconnected
    )
    // The accent only colours the route line off television: blue for smart routing, red for all
    // traffic.
    val accent = if (smartRoutingEnabled) MatrixBlue else MatrixRed
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // On television the state is always white; otherwise it is green while running or
        // connecting and dimmed white when idle.
        Text(
            text = bigState.uppercase(Locale.getDefault()),
            color = if (television) MatrixWhite else if (isRunning || isConnecting) MatrixGreen else MatrixWhite.copy(alpha = 0.72f),
            fontWeight = FontWeight.Bold,
            fontFamily = if (television) MaterialTheme.typography.bodyLarge.fontFamily else TerminalFont,
            letterSpacing = 2.2.sp,
            style = if (television) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.bodyLarge
        )
        // While running this line shows the location, or nothing when it is null; otherwise it
        // shows the routing mode.
        Text(
            text = if (isRunning) location.orEmpty()
                else stringResource(if (smartRoutingEnabled) R.string.shift_route_smart else R.string.shift_route_all),
            color = if (television) MatrixWhite.copy(alpha = 0.72f) else accent,
            fontFamily = if (television) MaterialTheme.typography.bodyLarge.fontFamily else TerminalFont,
            style = if (television) MaterialTheme.typography.titleMedium else MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 5.dp)
        )
        // Live stats and usage appear only once running, never while merely connecting.
        if (isRunning) {
            Text(
                text = stringResource(
                    R.string.shift_connection_live_stats,
                    formatConnectionDuration(durationSeconds),
                    downloadBytesPerSecond.toTrafficString(),
                    uploadBytesPerSecond.toTrafficString()
                ),
                color = MatrixWhite.copy(alpha = 0.88f),
                fontWeight = FontWeight.Medium,
                fontFamily = if (television) MaterialTheme.typography.bodyLarge.fontFamily else TerminalFont,
                style = if (television) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp)
            )
            // The usage rows are skipped when subscriptionUsage is null. A null remaining value is
            // shown as the unlimited label. Epoch milliseconds are divided by 1000 so they compare
            // with resetsAtEpochSeconds.
            subscriptionUsage?.let { usage ->
                val remaining = remainingSubscriptionBytes(usage)
                Text(
                    text = stringResource(
                        R.string.shift_connection_usage,
                        usage.usedBytes.toTrafficString(),
                        remaining?.toTrafficString() ?: stringResource(R.string.shift_settings_subscription_unlimited)
                    ),
                    color = (if (television) MatrixWhite else MatrixGreen).copy(alpha = 0.86f),
                    fontWeight = FontWeight.Medium,
                    fontFamily = if (television) MaterialTheme.typography.bodyLarge.fontFamily else TerminalFont,
                    style = if (television) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 3.dp)
                )
                // Prefer the days left until the next reset; fall back to the reset interval
                val resetText = usage.resetsAtEpochSeconds
                    ?.let { subscriptionDaysRemaining(it, System.currentTimeMillis() / 1000L) }
                    ?.let { days -> stringResource(R.string.shift_settings_subscription_reset_days, days) }
                    ?: usage.resetIntervalDays?.let { days -> stringResource(R.string.shift_settings_subscription_reset_interval, days) }
                // There is no reset row when there is no reset time and no interval. It is also
                // missing when the days-remaining lookup returns null and no interval is set.
                if (resetText != null) {
                    Text(
                        text = resetText,
                        color = MatrixWhite.copy(alpha = 0.66f),
                        fontWeight = FontWeight.Medium,
                        fontFamily = if (television) MaterialTheme.typography.bodyLarge.fontFamily else TerminalFont,
                        style = if (television) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
    }
}
