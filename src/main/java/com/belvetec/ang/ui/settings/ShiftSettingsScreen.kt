/*
 * Builds the settings screen as a scrolling column of cards inside a Scaffold, covering the access
 * subscription, routing rules, app bypass, app update and expert routing sections. Everything
 * shown is read from two flows on SettingsViewModel, routingState and tvPairing, collected with
 * lifecycle awareness. User actions either call back into the view model or go out through the
 * navigation lambdas the caller passes in. On television devices the screen widens its padding and
 * centres the cards. It also adds a QR pairing button and dialog, and hides the link field behind
 * a button until editing starts. SettingsCard gives every section the same frame: a title, a
 * summary, then the section's own content.
 */
package com.belvetec.ang.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.extension.toTrafficString
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.isTelevision
import com.belvetec.ang.ui.compose.televisionFocusOutline
import com.belvetec.ang.ui.main.remainingSubscriptionBytes
import com.belvetec.ang.ui.main.subscriptionDaysRemaining
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The screen does no navigation itself: each outside destination is one of the lambda parameters,
 * and onScanConnection is only reachable on phones, because the TV branch never shows the scan
 * button.
 */
@Composable
fun ShiftSettingsScreen(
    viewModel: SettingsViewModel,
    onBackClick: () -> Unit,
    onScanConnection: () -> Unit,
    onChooseFile: () -> Unit,
    onChooseApps: () -> Unit,
    onOpenAdvancedRouting: () -> Unit,
    onOpenAppUpdate: () -> Unit
) {
    // Read once per composition, and almost every layout branch below depends on it; SettingsCard
    // calls isTelevision() again on its own.
    val isTelevision = isTelevision()
    val tvPairing by viewModel.tvPairing.collectAsStateWithLifecycle()
    // Pairing stops as soon as the screen's lifecycle reaches ON_STOP, so a session does not keep
    // running while the screen is hidden; nothing here starts it again on resume.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        viewModel.stopTvPairing()
    }
    // The pairing dialog is composed only on television, so on phones a non-null tvPairing value
    // has no visible effect here; Retry stops the current session before starting a new one rather
    // than starting a second alongside it.
    if (isTelevision) {
        tvPairing?.let { session ->
            TvPairingDialog(
                state = session,
                onClose = viewModel::stopTvPairing,
                onRetry = {
                    viewModel.stopTvPairing()
                    viewModel.startTvPairing()
                }
            )
        }
    }
    // routingState carries both the rules-update status and the client-subscription status, which
    // is why the top bar progress shows while either updating or clientUpdating is true.
    val state by viewModel.routingState.collectAsStateWithLifecycle()
    val haptic = LocalHapticFeedback.current
    val scrollState = rememberScrollState()
    // Shared by the TV buttons and TV text fields so they all get the same 16dp rounding.
    val cardShape = RoundedCornerShape(16.dp)
    // rememberSaveable keeps the editing flag across configuration changes; nothing in this screen
    // sets it back to false, so once revealed the field stays.
    var isClientEditing by rememberSaveable { mutableStateOf(false) }
    val clientUrlFocusRequester = remember { FocusRequester() }
    // Keyed on the flag so the effect runs again when the TV user reveals the field, moving D-pad
    // focus into it; on phones the condition is false and the requester is never attached.
    LaunchedEffect(isClientEditing) {
        if (isTelevision && isClientEditing) clientUrlFocusRequester.requestFocus()
    }

    // Zero content insets stop the Scaffold from adding system-bar padding itself; the Column
    // applies the scaffold padding, consumes it so imePadding does not count those insets twice,
    // then lifts content above the keyboard before the scroll is applied.
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.shift_settings_title),
                onBackClick = onBackClick,
                progressVisible = state.updating || state.clientUpdating
            )
        },
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .verticalScroll(scrollState)
                .padding(horizontal = if (isTelevision) 48.dp else 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = if (isTelevision) Alignment.CenterHorizontally else Alignment.Start
        ) {
            // Access section: the subscription link, its save action, the status of the last save,
            // and usage figures for the subscription.
            SettingsCard(
                title = stringResource(R.string.shift_access_title),
                summary = stringResource(R.string.shift_access_summary)
            ) {
                // Pairing is blocked while a subscription save is running, the same condition that
                // disables the field and the save button.
                if (isTelevision) {
                    Button(
                        onClick = viewModel::startTvPairing,
                        enabled = !state.clientUpdating,
                        shape = cardShape,
                        modifier = Modifier.fillMaxWidth().televisionFocusOutline(MaterialTheme.colorScheme.primary)
                    ) { Text(stringResource(R.string.shift_access_tv_qr)) }
                }
                // On TV the link field is replaced by a button until the user asks to edit; on
                // phones the else branch always shows the field.
                if (isTelevision && !isClientEditing) {
                    OutlinedButton(
                        onClick = { isClientEditing = true },
                        shape = cardShape,
                        modifier = Modifier.fillMaxWidth().televisionFocusOutline(MaterialTheme.colorScheme.primary)
                    ) {
                        Text(stringResource(R.string.shift_tv_enter_url_with_qr))
                    }
                } else {
                    // Each keystroke goes straight to setClientUrl with no local copy, and the
                    // password transformation masks the link on screen; the focus requester is
                    // attached only on TV, so the LaunchedEffect above has a target there.
                    OutlinedTextField(
                        value = state.clientUrl,
                        onValueChange = viewModel::setClientUrl,
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (isTelevision) Modifier.focusRequester(clientUrlFocusRequester) else Modifier),
                        enabled = !state.clientUpdating,
                        textStyle = if (isTelevision) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodySmall,
                        label = { Text(stringResource(R.string.shift_access_link_label)) },
                        trailingIcon = {
                            if (state.clientUrl.isNotEmpty()) {
                                // Clearing writes an empty string, which also disables the save
                                // button below because it requires a non-blank link.
                                IconButton(onClick = { viewModel.setClientUrl("") }) {
                                    Icon(Icons.Default.Clear, contentDescription = stringResource(R.string.action_clear_route_rule))
                                }
                            }
                        },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        shape = if (isTelevision) cardShape else androidx.compose.foundation.shape.RoundedCornerShape(4.dp)
                    )
                }
                // The save button needs a non-blank link, while the clear icon checks isNotEmpty,
                // so a whitespace-only link shows the clear icon but cannot be saved.
                Button(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        viewModel.saveClientSubscription()
                    },
                    enabled = !state.clientUpdating && state.clientUrl.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().then(if (isTelevision) Modifier.televisionFocusOutline(MaterialTheme.colorScheme.primary) else Modifier),
                    shape = if (isTelevision) cardShape else ButtonDefaults.shape
                ) { Text(stringResource(R.string.shift_access_save)) }
                // Phones get camera scanning through onScanConnection; television shows a hint
                // text in its place.
                if (!isTelevision) {
                    OutlinedButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onScanConnection()
                        },
                        enabled = !state.clientUpdating,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(stringResource(R.string.shift_access_scan_qr)) }
                } else {
                    Text(
                        text = stringResource(R.string.shift_tv_subscription_hint),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // While a save runs, only the loading text shows and any earlier result is hidden;
                // otherwise a status line appears only once a result exists or a link is pending.
                if (state.clientUpdating) {
                    Text(
                        text = stringResource(R.string.shift_access_loading),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else if (state.clientUpdateSucceeded != null || state.clientLinkPending) {
                    Text(
                        text = stringResource(
                            when {
                                // Order matters here: a pending link wins over any result; then
                                // anything not true is treated as an error; a successful server
                                // import gets its own message before the generic success. For
                                // example, succeeded = true and importWasServer = true gives
                                // server_added in the primary colour.
                                state.clientLinkPending -> R.string.shift_access_saved_offline
                                state.clientUpdateSucceeded != true -> R.string.shift_access_error
                                state.clientImportWasServer -> R.string.shift_access_server_added
                                else -> R.string.shift_access_success
                            }
                        ),
                        color = when {
                            // The colour follows the same order as the text: pending is muted,
                            // true is primary, and every other case uses the error colour.
                            state.clientLinkPending -> MaterialTheme.colorScheme.onSurfaceVariant
                            state.clientUpdateSucceeded == true -> MaterialTheme.colorScheme.primary
                            else -> MaterialTheme.colorScheme.error
                        },
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The usage block shows loading text, or the details only when subscriptionUsage
                // is non-null; if it is null and not loading, nothing appears.
                if (state.subscriptionUsageLoading) {
                    Text(
                        text = stringResource(R.string.shift_settings_subscription_loading),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else state.subscriptionUsage?.let { usage ->
                    val remainingBytes = remainingSubscriptionBytes(usage)
                    // Epoch seconds, the same unit as expiresAtEpochSeconds and
                    // resetsAtEpochSeconds; the clock is read only when this block recomposes, not
                    // on a timer, so day counts refresh only with state changes.
                    val currentSeconds = System.currentTimeMillis() / 1000
                    Text(
                        text = stringResource(
                            R.string.shift_settings_subscription_used,
                            usage.usedBytes.toTrafficString(),
                            usage.totalBytes.toTrafficString()
                        ),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // remainingSubscriptionBytes returns a nullable value, and null is shown as
                    // the unlimited text instead of a byte amount.
                    Text(
                        text = stringResource(
                            R.string.shift_settings_subscription_remaining,
                            remainingBytes?.toTrafficString()
                                ?: stringResource(R.string.shift_settings_subscription_unlimited)
                        ),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // A null day count means no expiry applies, so the unlimited-expiry text is
                    // shown.
                    val expiryDays = subscriptionDaysRemaining(usage.expiresAtEpochSeconds, currentSeconds)
                    Text(
                        text = expiryDays?.let { stringResource(R.string.shift_settings_subscription_expiry_days, it) }
                            ?: stringResource(R.string.shift_settings_subscription_expiry_unlimited),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The reset line falls back in order: days until resetsAtEpochSeconds, then
                    // the fixed resetIntervalDays, then the unknown text. For example, no reset
                    // time and an interval of 30 shows the interval string with 30.
                    val resetDays = usage.resetsAtEpochSeconds?.let { subscriptionDaysRemaining(it, currentSeconds) }
                    Text(
                        text = resetDays?.let { stringResource(R.string.shift_settings_subscription_reset_days, it) }
                            ?: usage.resetIntervalDays?.let { stringResource(R.string.shift_settings_subscription_reset_interval, it) }
                            ?: stringResource(R.string.shift_settings_subscription_reset_unknown),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Rules section: a switch for the built-in routing, an optional custom source, and the
            // result of the last update.
            SettingsCard(
                title = stringResource(R.string.shift_rules_title),
                summary = stringResource(R.string.shift_rules_summary)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f).padding(end = 12.dp)) {
                        Text(
                            text = stringResource(R.string.shift_rules_builtin),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = stringResource(R.string.shift_rules_builtin_summary),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Read here because stringResource is composable and cannot be called inside
                    // the semantics lambda; the label is applied only on TV, since the Switch
                    // itself has no text.
                    val builtInDescription = stringResource(R.string.shift_rules_builtin)
                    // Disabled while a rules update is running, so the routing source cannot
                    // change mid-update.
                    Switch(
                        checked = state.useBuiltInRouting,
                        onCheckedChange = viewModel::setUseBuiltInRouting,
                        enabled = !state.updating,
                        modifier = if (isTelevision) Modifier.semantics { contentDescription = builtInDescription } else Modifier
                    )
                }
                // The custom-source field, the update button and the file picker exist only while
                // built-in routing is off.
                if (!state.useBuiltInRouting) {
                    OutlinedTextField(
                        // The bundled default source is shown as an empty field
                        value = state.url.takeUnless { it == SettingsViewModel.BUILT_IN_RULES_URL }.orEmpty(),
                        onValueChange = viewModel::setRulesUrl,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.shift_rules_url_label)) },
                        singleLine = true,
                        shape = if (isTelevision) cardShape else RoundedCornerShape(4.dp)
                    )
                    // Disabled for a blank URL or the built-in constant, matching the field above:
                    // whenever the field appears empty, there is nothing to update from.
                    Button(
                        onClick = viewModel::updateRules,
                        enabled = !state.updating && state.url.isNotBlank() && state.url != SettingsViewModel.BUILT_IN_RULES_URL,
                        modifier = Modifier.fillMaxWidth().then(if (isTelevision) Modifier.televisionFocusOutline(MaterialTheme.colorScheme.primary) else Modifier),
                        shape = if (isTelevision) cardShape else ButtonDefaults.shape
                    ) { Text(stringResource(R.string.action_update_simple_routing)) }
                    OutlinedButton(
                        onClick = onChooseFile,
                        modifier = Modifier.fillMaxWidth().then(if (isTelevision) Modifier.televisionFocusOutline(MaterialTheme.colorScheme.primary) else Modifier),
                        shape = if (isTelevision) cardShape else ButtonDefaults.shape
                    ) { Text(stringResource(R.string.action_choose_rules_file)) }
                }
                // Shown whatever the switch state; null updateSucceeded means there is no attempt
                // result yet, so the current rule count is shown instead.
                Text(
                    text = when (state.updateSucceeded) {
                        true -> stringResource(R.string.shift_rules_success, state.ruleCount)
                        false -> stringResource(R.string.shift_rules_error)
                        null -> stringResource(R.string.shift_rules_current, state.ruleCount)
                    },
                    color = if (state.updateSucceeded == false) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The time of the last update shows only when updatedAt is set; Date treats it as
                // epoch milliseconds.
                state.updatedAt?.let { updatedAt ->
                    val formattedTime = remember(updatedAt) {
                        SimpleDateFormat("d MMMM, HH:mm", Locale.forLanguageTag("ru-RU")).format(Date(updatedAt))
                    }
                    Text(
                        text = stringResource(
                            R.string.shift_rules_updated_at,
                            formattedTime
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // App bypass selection is handled entirely by the caller through onChooseApps.
            SettingsCard(
                title = stringResource(R.string.shift_apps_title),
                summary = stringResource(R.string.shift_apps_summary)
            ) {
                Button(
                    onClick = onChooseApps,
                    modifier = Modifier.fillMaxWidth().then(if (isTelevision) Modifier.televisionFocusOutline(MaterialTheme.colorScheme.primary) else Modifier),
                    shape = if (isTelevision) cardShape else ButtonDefaults.shape
                ) { Text(stringResource(R.string.route_bypass_applications_title)) }
            }

            // Update checking is handed to the caller through onOpenAppUpdate; this card only
            // provides the entry point.
            SettingsCard(
                title = stringResource(R.string.shift_update_title),
                summary = stringResource(R.string.shift_update_summary)
            ) {
                Button(
                    onClick = onOpenAppUpdate,
                    modifier = Modifier.fillMaxWidth().then(if (isTelevision) Modifier.televisionFocusOutline(MaterialTheme.colorScheme.primary) else Modifier),
                    shape = if (isTelevision) cardShape else ButtonDefaults.shape
                ) { Text(stringResource(R.string.shift_update_check)) }
            }

            // The expert section hands off to onOpenAdvancedRouting for the full routing settings.
            SettingsCard(
                title = stringResource(R.string.shift_expert_title),
                summary = stringResource(R.string.shift_expert_summary)
            ) {
                OutlinedButton(
                    onClick = onOpenAdvancedRouting,
                    modifier = Modifier.fillMaxWidth().then(if (isTelevision) Modifier.televisionFocusOutline(MaterialTheme.colorScheme.primary) else Modifier),
                    shape = if (isTelevision) cardShape else ButtonDefaults.shape
                ) { Text(stringResource(R.string.menu_settings_simple_routing)) }
            }
        }
    }
}

/**
 * Common frame for every section; on TV the width is capped at 760dp, and together with the
 * parent's centred alignment this keeps cards from stretching across wide screens, while
 * Dp.Infinity on phones means no cap.
 */
@Composable
private fun SettingsCard(
    title: String,
    summary: String,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.widthIn(max = if (isTelevision()) 760.dp else Dp.Infinity).fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // Content is composed directly into this Column, so the 12dp spacing applies between the
        // title, the summary and each top-level element the section emits.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = summary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            content()
        }
    }
}
