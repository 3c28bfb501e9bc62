/*
 * Bytes used and allowed, plus expiry and optional reset times in epoch seconds.
 */
package com.belvetec.ang.ui.main

data class SubscriptionUsage(
    val usedBytes: Long,
    val totalBytes: Long,
    val expiresAtEpochSeconds: Long,
    val resetsAtEpochSeconds: Long? = null,
    val resetIntervalDays: Int? = null
)
