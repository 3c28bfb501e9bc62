package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.util.JsonUtil

object SettingsManager {
    private const val ROUTING_RULESETS = "pref_routing_ruleset"

    /** The stored routing rulesets, as the routing view lists them and the VPN service applies them. */
    fun routingRulesets(): List<RulesetItem> =
        JsonUtil.fromJsonSafe(MmkvManager.decodeSettingsString(ROUTING_RULESETS), Array<RulesetItem>::class.java)?.toList().orEmpty()

    /** Replaces the stored routing rulesets with [json], a JSON array of rulesets; false when it holds none. */
    fun resetRoutingRulesets(json: String?): Boolean {
        val rulesets = JsonUtil.fromJsonSafe(json, Array<RulesetItem>::class.java)
        if (rulesets.isNullOrEmpty()) return false
        MmkvManager.encodeSettings(ROUTING_RULESETS, JsonUtil.toJson(rulesets))
        return true
    }
}
