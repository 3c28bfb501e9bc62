package com.belvetec.ang.dto.entities

/**
 * One server, as a share link describes it. password holds the link's secret: the user id of
 * vless and vmess, the password of trojan, shadowsocks and hysteria2.
 */
data class ProfileItem(
    val configType: String,
    val subscriptionId: String = "",
    val remarks: String = "",
    val server: String? = null,
    val serverPort: String? = null,
    val password: String? = null,
    val method: String? = null,
    val network: String? = null,
    val security: String? = null,
    val sni: String? = null,
)
