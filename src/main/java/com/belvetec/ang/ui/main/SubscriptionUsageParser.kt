/*
 * Parses the semicolon-separated key=value usage header and derives the remaining bytes and days
 * left from the result. Keys are case-insensitive and negative numbers become zero. Parts with no
 * '=', an empty key or a non-numeric value are dropped. Upload, download, total and expire must
 * all be present.
 */
package com.belvetec.ang.ui.main

fun parseSubscriptionUsage(header: String?, resetDescription: String? = null): SubscriptionUsage? {
    if (header.isNullOrBlank()) return null
    val values = header.split(';').mapNotNull { part ->
        val separator = part.indexOf('=')
        if (separator <= 0) return@mapNotNull null
        val key = part.substring(0, separator).trim().lowercase()
        // When a key appears twice, toMap keeps the later value.
        val value = part.substring(separator + 1).trim().toLongOrNull()?.coerceAtLeast(0) ?: return@mapNotNull null
        key to value
    }.toMap()

    val upload = values["upload"] ?: return null
    val download = values["download"] ?: return null
    val total = values["total"] ?: return null
    val expires = values["expire"] ?: return null
    return SubscriptionUsage(
        usedBytes = safeTrafficSum(upload, download),
        totalBytes = total,
        expiresAtEpochSeconds = expires,
        resetsAtEpochSeconds = values["reset"]?.takeIf { it > 0 },
        resetIntervalDays = parseResetIntervalDays(resetDescription)
    )
}

fun parseResetIntervalDays(description: String?): Int? {
    // Matching is by substring, so "every day" anywhere in the text gives 1.
    val normalized = description?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
    return when {
        "every day" in normalized -> 1
        "every week" in normalized -> 7
        "every month" in normalized -> 30
        "every year" in normalized -> 365
        else -> null
    }
}

fun remainingSubscriptionBytes(usage: SubscriptionUsage): Long? {
    // A zero total gives no remaining figure.
    if (usage.totalBytes <= 0) return null
    return (usage.totalBytes - usage.usedBytes).coerceAtLeast(0)
}

fun subscriptionDaysRemaining(epochSeconds: Long, nowEpochSeconds: Long): Long? {
    if (epochSeconds <= 0) return null
    val seconds = (epochSeconds - nowEpochSeconds).coerceAtLeast(0)
    // Partial days round up, so 90,000 seconds left gives 2, and a past expiry gives 0.
    return (seconds + 86_399) / 86_400
}

private fun safeTrafficSum(first: Long, second: Long): Long {
    // Caps the sum at Long.MAX_VALUE instead of overflowing, since both inputs are non-negative.
    if (Long.MAX_VALUE - first < second) return Long.MAX_VALUE
    return first + second
}
