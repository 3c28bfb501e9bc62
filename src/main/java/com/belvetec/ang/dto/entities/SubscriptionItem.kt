/*
 * A subscription's name and URL, with its enabled and auto-update flags.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    val remarks: String = "",
    val url: String = "",
    val enabled: Boolean = true,
    val autoUpdate: Boolean = false,
)
