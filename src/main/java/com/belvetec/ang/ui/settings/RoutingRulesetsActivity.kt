/*
 * Shows the routing rulesets from SettingsManager as a read-only list. Each row shows the remarks
 * and outbound tag, then the rule's domains, IPs and port joined with dots.
 */
package com.belvetec.ang.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar

/** The stored routing rulesets, one row each: name, where it sends traffic, what it matches. */
class RoutingRulesetsActivity : BaseComponentActivity() {
    @Composable
    override fun ScreenContent() {
        // Read once per composition, so later changes to the stored rulesets appear only when the
        // screen is reopened.
        val rulesets = remember { SettingsManager.routingRulesets() }
        Scaffold(topBar = { AppTopBar(stringResource(R.string.menu_settings_simple_routing), ::finish) }) { padding ->
            LazyColumn(Modifier.padding(padding)) {
                items(rulesets) { ruleset ->
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // Missing remarks show as empty text before the arrow.
                        Text("${ruleset.remarks.orEmpty()} → ${ruleset.outboundTag}", style = MaterialTheme.typography.bodyLarge)
                        // Null parts are skipped; for example, domains a and b with port 443 give
                        // "a, b · 443".
                        Text(listOfNotNull(ruleset.domain?.joinToString(), ruleset.ip?.joinToString(), ruleset.port).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
