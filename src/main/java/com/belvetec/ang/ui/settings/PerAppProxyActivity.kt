/*
 * Lists every installed app except this one, sorted by label, with a checkbox bound to the stored
 * per-app set. Each toggle writes the whole set back at once, so ShiftVpnService reads the latest
 * list on its next start.
 */
package com.belvetec.ang.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar

/** The installed apps, a check each: the per-app list that the VPN service applies. */
class PerAppProxyActivity : BaseComponentActivity() {
    @Composable
    override fun ScreenContent() {
        // Remembered so the package query and label loading run once, not on each recomposition.
        val apps = remember {
            // Sorted case-insensitively by label; flag 0 asks for no extra metadata.
            packageManager.getInstalledApplications(0).filter { it.packageName != packageName }
                .map { it.packageName to it.loadLabel(packageManager).toString() }.sortedBy { it.second.lowercase() }
        }
        // Holds a copy of the stored set; toggles build new sets, which triggers recomposition and
        // is written back through encodeSettings.
        val chosen = remember { mutableStateOf(MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty()) }
        Scaffold(topBar = { AppTopBar(stringResource(R.string.route_bypass_applications_title), ::finish) }) { padding ->
            LazyColumn(Modifier.padding(padding)) {
                // Package names as keys keep rows stable while the list scrolls.
                items(apps, key = { it.first }) { (app, label) ->
                    val toggle = {
                        chosen.value = if (app in chosen.value) chosen.value - app else chosen.value + app
                        MmkvManager.encodeSettings("pref_per_app_proxy_set", chosen.value)
                    }
                    Row(Modifier.fillMaxWidth().clickable(onClick = toggle).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox and the row share toggle, so either one flips the app once.
                        Checkbox(checked = app in chosen.value, onCheckedChange = { toggle() })
                        Text(label)
                    }
                }
            }
        }
    }
}
