package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.util.JsonUtil

object SettingsManager {
    private const val ROUTING_RULESETS = "pref_routing_ruleset"

    /** Replaces the stored routing rulesets with [json], a JSON array of rulesets; false when it holds none. */
    fun resetRoutingRulesets(json: String?): Boolean {
        val rulesets = JsonUtil.fromJsonSafe(json, Array<RulesetItem>::class.java)
        if (rulesets.isNullOrEmpty()) return false
        MmkvManager.encodeSettings(ROUTING_RULESETS, JsonUtil.toJson(rulesets))
        return true
    }
}
