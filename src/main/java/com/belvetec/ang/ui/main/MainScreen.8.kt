package com.belvetec.ang.ui.main

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun formatConnectionDuration(totalSeconds: Long): String {
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60

    // Hours appear only when nonzero: 3725 gives "01:02:05", 125 gives "02:05".
    return if (hours > 0) {
        // Locale.ROOT keeps ASCII digits whatever the device locale.
        String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
    }
}

private fun friendlyLocationName(row: ServerRowUiModel): String {
    return friendlyLocationName(row.remarks)
}

private fun friendlyConnectionName(row: ServerRowUiModel): String {
    return friendlyConnectionName(row.remarks)
}

fun friendlyLocationName(remarks: String): String {
    return remarks
        .substringBefore(" (")
        .replace('_', ' ')
        .trim()
}

// Uses the text inside the first parentheses, falling back to the location name.
fun friendlyConnectionName(remarks: String): String {
    // Text after the first " (" up to the next ')', so "Germany (Fast_Lane)" gives "Fast Lane".
    return remarks
        .substringAfter(" (", "")
        .substringBefore(')')
        .replace('_', ' ')
        .trim()
        .ifBlank { friendlyLocationName(remarks) }
}

fun usesModernTransport(network: String?): Boolean =
    network.equals("xhttp", ignoreCase = true)

fun formatSubscriptionExpiry(epochSeconds: Long): String {
    val formatter = SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))
    // Seconds to milliseconds, formatted with Russian month names in the device time zone.
    return formatter.format(Date(epochSeconds * 1000))
}

fun connectionButtonEnabled(
    hasSelectedServer: Boolean,
    isConnecting: Boolean,
): Boolean = hasSelectedServer && !isConnecting

fun routeSelectionEnabled(isConnecting: Boolean): Boolean = !isConnecting
