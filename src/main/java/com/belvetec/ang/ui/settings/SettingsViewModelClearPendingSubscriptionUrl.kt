package com.belvetec.ang.ui.settings

import com.belvetec.ang.handler.MmkvManager

/**
 * Stores an empty value, which the import's ifBlank fallback treats as no pending URL.
 */
internal fun clearPendingSubscriptionUrl() {
    // Clear the staged subscription URL.
    MmkvManager.encodeSettings("pref_shift_pending_subscription_url", "")
}
