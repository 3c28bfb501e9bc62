/*
 * A subscription paired with its guid, which also names its server group.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionCache(
    val guid: String,
    val subscription: SubscriptionItem,
)
