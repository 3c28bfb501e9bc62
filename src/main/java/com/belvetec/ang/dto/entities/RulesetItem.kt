/*
 * One routing rule: the domains, IPs or ports it matches, and its outbound tag.
 */
package com.belvetec.ang.dto.entities

data class RulesetItem(
    val id: String? = null,
    val remarks: String? = null,
    val domain: List<String>? = null,
    val ip: List<String>? = null,
    val port: String? = null,
    val outboundTag: String = "",
    val enabled: Boolean = true,
)
