/*
 * Fetches a routing rules text or takes one directly, converts it into RulesetItem entries and
 * replaces the stored routing rulesets with them. A fetch from configuredUrl passes through
 * updateFromUrl to importRules, which calls parseRules; parseRules tries a JSON array first and
 * otherwise reads the [Rule] section line by line through parseShadowrocketRule. Settings are read
 * and written through MmkvManager, and the update timestamp is stored only after a successful
 * replacement. Each update method returns the number of rules imported, and 0 means the fetch
 * failed, no rules were found or the replacement was refused.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import java.util.UUID

object ShiftRoutingManager {
    /**
     * The elvis fallback also covers a null from decodeSettingsString, even though a default is
     * passed.
     */
    fun configuredUrl(): String =
        MmkvManager.decodeSettingsString("pref_shift_routing_url", "https://rules.example/shift-vpn/rules.conf")
            ?: "https://rules.example/shift-vpn/rules.conf"

    fun setConfiguredUrl(url: String) {
        MmkvManager.encodeSettings("pref_shift_routing_url", url.trim())
    }

    fun updateFromConfiguredUrl(): Int = updateFromUrl(configuredUrl())

    fun updateFromUrl(url: String): Int {
        // A failed fetch returns 0 without touching the stored rules.
        val content = HttpUtil.getUrlContent(UrlContentRequest(url)) ?: return 0
        return importRules(content)
    }

    fun importRules(content: String): Int {
        val rules = parseRules(content)
        // An empty parse result leaves the existing rulesets in place instead of clearing them.
        if (rules.isEmpty()) return 0
        val replaced = SettingsManager.resetRoutingRulesets(JsonUtil.toJson(rules))
        if (!replaced) return 0
        MmkvManager.encodeSettings("pref_shift_routing_updated_at", System.currentTimeMillis().toString())
        return rules.size
    }

    // Accepts either a JSON array of rulesets or a Shadowrocket-style config with a [Rule] section.
    fun parseRules(content: String): List<RulesetItem> {
        val trimmed = content.trimStart()
        // Only "[" followed by "{" counts as JSON, so a config that opens with a header such as
        // "[General]" goes to the text parser.
        if (trimmed.startsWith("[") && trimmed.substring(1).trimStart().startsWith("{")) {
            val xrayRules = JsonUtil.fromJsonSafe(content, Array<RulesetItem>::class.java)
            // If the JSON yields nothing, control falls through to the text parser.
            if (!xrayRules.isNullOrEmpty()) return xrayRules.toList()
        }

        // The lazy sequence updates this flag, and toList drives it strictly in line order.
        var inRuleSection = false
        val rules = content.lineSequence()
            .mapNotNull { raw ->
                val line = raw.substringBefore('#').trim()
                when {
                    line.equals("[Rule]", ignoreCase = true) -> {
                        inRuleSection = true
                        null
                    }
                    // Any other header ends the rule section, so its lines are skipped until the
                    // next [Rule].
                    line.startsWith("[") && !line.equals("[Rule]", ignoreCase = true) -> {
                        inRuleSection = false
                        null
                    }
                    inRuleSection && line.isNotBlank() -> parseShadowrocketRule(line)
                    else -> null
                }
            }
            .toList()
        return rules
    }

    private fun parseShadowrocketRule(line: String): RulesetItem? {
        val parts = line.split(',').map { it.trim() }
        val type = parts.firstOrNull()?.uppercase() ?: return null
        // FINAL and MATCH carry their policy in the second field, as in "FINAL,DIRECT", while
        // other rules carry it in the third, as in "DOMAIN,a.com,PROXY". Any later fields are
        // ignored.
        val value = parts.getOrNull(if (type == "FINAL" || type == "MATCH") 1 else 2)
            ?.uppercase()
            ?: return null
        val outboundTag = when (value) {
            "DIRECT" -> "direct"
            "REJECT", "BLOCK" -> "block"
            "PROXY" -> "proxy"
            else -> return null
        }
        val target = parts.getOrNull(1).orEmpty()
        // The id is a name-based UUID of the line, so the same line gets the same id on every
        // import.
        val id = UUID.nameUUIDFromBytes(line.toByteArray()).toString()

        // Each domain type gets its own prefix, such as full:, domain: or keyword:.
        // "GEOIP,CN,DIRECT" becomes "geoip:cn", and a DST-PORT outside 1..65535 is dropped. FINAL
        // becomes a catch-all over ports 0-65535, and rule types not listed here are dropped.
        return when (type) {
            "DOMAIN" -> RulesetItem(
                id = id,
                remarks = target,
                domain = listOf("full:$target"),
                outboundTag = outboundTag
            )
            "DOMAIN-SUFFIX" -> RulesetItem(
                id = id,
                remarks = target,
                domain = listOf("domain:$target"),
                outboundTag = outboundTag
            )
            "DOMAIN-KEYWORD" -> RulesetItem(
                id = id,
                remarks = target,
                domain = listOf("keyword:$target"),
                outboundTag = outboundTag
            )
            "IP-CIDR", "IP-CIDR6", "GEOIP" -> RulesetItem(
                id = id,
                remarks = target,
                ip = listOf(if (type == "GEOIP") "geoip:${target.lowercase()}" else target),
                outboundTag = outboundTag
            )
            "DST-PORT" -> parts.getOrNull(1)
                ?.toIntOrNull()
                ?.takeIf { it in 1..65535 }
                ?.let { RulesetItem(id = id, remarks = target, port = it.toString(), outboundTag = outboundTag) }
            "FINAL", "MATCH" -> RulesetItem(
                id = id,
                remarks = "Default route",
                port = "0-65535",
                outboundTag = outboundTag
            )
            else -> null
        }
    }
}
