package com.belvetec.ang.extension

import java.util.Locale

private val trafficUnits = listOf("KB", "MB", "GB", "TB")

/** Bytes as text with one decimal in the largest fitting unit, e.g. 1536 → "1.5 KB". */
fun Long.toTrafficString(): String {
    if (this < 1024) return "$this B"
    var value = this / 1024.0
    var unit = 0
    while (value >= 1024 && unit < trafficUnits.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, trafficUnits[unit])
}
