package com.belvetec.ang.ui.settings

import com.belvetec.ang.handler.ShiftRoutingManager

/**
 * Imports downloaded routing JSON; the rule count and update time change only when rules were imported.
 */
internal fun SettingsViewModel.importRoutingRulesBody(content: String) {
    val count = ShiftRoutingManager.importRules(content)
    // A count of zero or less keeps the previous count and timestamp, but loading is still
    // cleared.
    val imported = count > 0
    _routingState.value = _routingState.value.copy(
        ruleCount = if (imported) count else _routingState.value.ruleCount,
        updatedAt = if (imported) System.currentTimeMillis() else _routingState.value.updatedAt,
        updating = false,
        updateSucceeded = imported,
    )
}
