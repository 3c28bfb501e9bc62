/*
 * Turns pasted or fetched text into stored servers. importBatchConfig splits the text into lines,
 * parses each line by its scheme into a ProfileItem, and writes the parsed ones to MmkvManager
 * under the given group. updateConfigViaSub fetches a subscription's body and passes it to
 * importBatchConfig with append off. A line that fails to parse is counted as refused and never
 * thrown.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.google.gson.JsonObject
import java.net.URI
import java.net.URLDecoder
import java.util.Base64

data class SubscriptionUpdateResult(val successCount: Int)

/** Imports servers from share links, one a line or as a base64 block of them, and from subscriptions. */
object AngConfigManager {
    /**
     * Stores each server link of [text] in [subscriptionId]'s group, after its old servers unless
     * [append]. The first of the result is the number of servers imported, the second of lines refused.
     */
    fun importBatchConfig(text: String?, subscriptionId: String, append: Boolean): Pair<Int, Int> {
        val lines = linesOf(text.orEmpty())
        val profiles = lines.map { parseLink(it, subscriptionId) }
        val imported = profiles.filterNotNull()
        // Returning before any write keeps the old servers when nothing parsed, even without
        // append.
        if (imported.isEmpty()) return 0 to lines.size
        // Removes the group's servers, and clears the selected server if it was among them.
        if (!append) MmkvManager.removeServers(MmkvManager.decodeServerList(subscriptionId), subscriptionId)
        // A null guid gets a new random one, so the same link imported twice is stored twice.
        imported.forEach { MmkvManager.encodeServerConfig(null, it) }
        // Example: five lines with two unknown schemes give 3 to 2.
        return imported.size to lines.size - imported.size
    }

    /**
     * Fetches the subscription's URL and imports its body into its group, replacing the group's old
     * servers; the subscription is stored with them when [saveSubscription]. A failed fetch or a
     * body without servers changes nothing.
     */
    fun updateConfigViaSub(subscription: SubscriptionCache, saveSubscription: Boolean, connectTimeout: Int, readTimeout: Int): SubscriptionUpdateResult {
        val body = HttpUtil.getUrlContent(UrlContentRequest(subscription.subscription.url, connectTimeout, readTimeout))
            ?: return SubscriptionUpdateResult(0)
        val count = importBatchConfig(body, subscription.guid, append = false).first
        // The subscription is saved only after servers were imported, so a subscription whose
        // fetch yields none is not stored.
        if (count > 0 && saveSubscription) MmkvManager.encodeSubscription(subscription.guid, subscription.subscription)
        return SubscriptionUpdateResult(count)
    }

    private fun linesOf(text: String): List<String> {
        val trimmed = text.trim()
        // Any "://" means plain links; otherwise base64 is tried, and text that does not decode is
        // split as it is.
        val body = if (trimmed.contains("://")) trimmed else decodeBase64(trimmed) ?: trimmed
        return body.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun decodeBase64(text: String): String? = runCatching {
        // Dropping whitespace and '=' lets wrapped or unpadded base64 decode.
        val compact = text.filterNot { it.isWhitespace() }.trimEnd('=')
        // A '-' or '_' means the URL-safe alphabet, which the basic decoder rejects.
        val decoder = if (compact.contains('-') || compact.contains('_')) Base64.getUrlDecoder() else Base64.getDecoder()
        String(decoder.decode(compact), Charsets.UTF_8)
    }.getOrNull()

    private fun parseLink(link: String, subscriptionId: String): ProfileItem? = try {
        when (link.substringBefore("://").lowercase()) {
            "vmess" -> parseVmess(link.substringAfter("://"), subscriptionId)
            "vless", "trojan", "hysteria2", "hy2", "ss" -> parseUri(URI(link), subscriptionId)
            else -> null
        }
    } catch (error: Exception) {
        // Malformed URIs and other parse errors are logged, and the line counts as refused.
        LogUtil.w("AngConfigManager", "Refused link: ${error.message}")
        null
    }

    private fun parseVmess(encoded: String, subscriptionId: String): ProfileItem? {
        // Invalid base64 or JSON after "://" gives null.
        val json = JsonUtil.fromJsonSafe(decodeBase64(encoded), JsonObject::class.java) ?: return null
        fun field(name: String) = json[name]?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
        val server = field("add") ?: return null
        // The port must be a number from 1 to 65535, so "0" or "70000" refuses the link.
        val port = field("port")?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        return ProfileItem(
            configType = "vmess", subscriptionId = subscriptionId, remarks = field("ps") ?: server, server = server,
            serverPort = port.toString(), password = field("id") ?: return null, method = field("scy"),
            network = field("net") ?: "tcp", security = field("tls"), sni = field("sni"),
        )
    }

    private fun parseUri(uri: URI, subscriptionId: String): ProfileItem? {
        val scheme = uri.scheme.lowercase().let { if (it == "hy2") "hysteria2" else it }
        var userInfo = uri.rawUserInfo?.let(::decode)
        var host = uri.host
        var port = uri.port
        // This ss form base64-encodes method:password@host:port as the whole authority.
        if (scheme == "ss" && uri.rawUserInfo == null) {
            // ss://base64(method:password@host:port)#remarks
            val plain = decodeBase64(uri.rawAuthority.orEmpty()) ?: return null
            // Splitting at the last '@' keeps a password that holds '@' whole.
            userInfo = plain.substringBeforeLast('@')
            val address = URI("ss://${plain.substringAfterLast('@')}")
            host = address.host
            port = address.port
        } else if (scheme == "ss" && userInfo != null && !userInfo.contains(':')) {
            userInfo = decodeBase64(userInfo) ?: return null
        }
        if (host.isNullOrBlank() || port !in 1..65535 || userInfo.isNullOrBlank()) return null
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        // For ss, method:password splits at the first ':', so aes-256-gcm:pa:ss gives password
        // pa:ss. Trojan and hysteria2 default to tls, and hysteria2 defaults to udp.
        return ProfileItem(
            configType = scheme, subscriptionId = subscriptionId,
            remarks = uri.rawFragment?.let(::decode)?.takeIf { it.isNotBlank() } ?: host,
            server = host.removePrefix("[").removeSuffix("]"), serverPort = port.toString(),
            password = if (scheme == "ss") userInfo.substringAfter(':') else userInfo,
            method = if (scheme == "ss") userInfo.substringBefore(':') else query["encryption"],
            network = query["type"] ?: if (scheme == "hysteria2") "udp" else "tcp",
            security = query["security"] ?: if (scheme == "trojan" || scheme == "hysteria2") "tls" else null,
            sni = query["sni"] ?: query["peer"],
        )
    }

    /**
     * '+' is escaped first so URLDecoder keeps it rather than turning it into a space.
     */
    private fun decode(value: String): String = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
}
