/*
 * Draws the television home screen in Compose. It layers a backdrop and shows two routing-mode
 * capsules on the left, and on the right a settings button, a connection readout, a connect toggle
 * and a server picker, plus a dialog that lists the servers. TelevisionHome keeps only
 * screen-local state: focus requesters, the last picked mode, a click counter and whether the
 * dialog is open. It sends every user intent upward through onAction or onOpenSettings, so
 * MainUiState stays owned by the caller. Every button is a TelevisionAction, whose look follows
 * its own focus and press interactions, and explicit D-pad focus links steer around buttons that
 * are disabled in the current state.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belvetec.ang.R
import androidx.compose.runtime.LaunchedEffect

/**
 * Renders the TV home layout from the given state and the server list. selectedServer drives the
 * server button, the location in the readout and which focus paths exist; nothing here changes
 * state directly.
 */
@Composable
fun TelevisionHome(
    state: MainUiState,
    servers: List<ServerRowUiModel>,
    selectedServer: ServerRowUiModel?,
    onAction: (MainAction) -> Unit,
    onOpenSettings: () -> Unit
) {
    // One requester per focus target, linked together in the focusProperties blocks below.
    // serverFocus is attached only while a server is selected, so the links that point at it check
    // hasSelectedServer first.
    val connectFocus = remember { FocusRequester() }
    val settingsFocus = remember { FocusRequester() }
    val smartModeFocus = remember { FocusRequester() }
    val fullModeFocus = remember { FocusRequester() }
    val serverFocus = remember { FocusRequester() }
    // Routing mode last picked on this screen; null until the user chooses one.
    var selectedMode by remember { mutableStateOf<Boolean?>(null) }
    // Bumped on every mode click, even when the same mode is picked again, so ModeTerminalMessage
    // gets a new value each time.
    var selectionPulse by remember { mutableIntStateOf(0) }
    // Saveable, so an open server chooser stays open across configuration changes; the other state
    // here uses remember and resets.
    var showServerChooser by rememberSaveable { mutableStateOf(false) }
    // A connection counts as live only when the service runs and has been verified. The readout
    // and the connect label use this, while the server picker's enabled state checks isRunning
    // alone.
    val connected = state.isRunning && state.isConnectionVerified
    val hasSelectedServer = selectedServer != null

    // Keyed only on hasSelectedServer, so this runs on first composition and again only when a
    // server appears or disappears. isConnecting is read at that moment, and later changes do not
    // move focus. With a server and not connecting, focus starts on Connect; otherwise it starts
    // on Settings, because Connect is disabled then.
    LaunchedEffect(hasSelectedServer) {
        if (hasSelectedServer && state.isConnecting.not()) {
            connectFocus.requestFocus()
        } else {
            settingsFocus.requestFocus()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MatrixBlack)
    ) {
        // Children of this Box stack in order: the image covers the left 49% of the screen, the
        // rain draws over it, the gradient darkens toward the right, and the controls sit on top.
        AsyncImage(
            model = R.drawable.shift_matrix_operator_v1,
            contentDescription = null,
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.49f)
                .align(Alignment.CenterStart),
            contentScale = ContentScale.Crop
        )

        // Passes a higher value while connecting (0.72 rather than 0.42).
        MatrixRain(
            Modifier.fillMaxSize(),
            if (state.isConnecting) 0.72f else 0.42f,
            54
        )

        // Alpha rises from 0.14 at the left edge to 0.96 at the right, so the image stays visible
        // while the right-hand controls get a near-opaque backdrop. The sharpest rise is between
        // 36% and 52% of the width.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to MatrixBlack.copy(alpha = 0.14f),
                        0.36f to MatrixBlack.copy(alpha = 0.20f),
                        0.52f to MatrixBlack.copy(alpha = 0.88f),
                        1f to MatrixBlack.copy(alpha = 0.96f)
                    )
                )
        )

        // Two panes of equal weight. The insets padding keeps content clear of system bars and
        // cutouts before the fixed TV margins apply.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 48.dp, vertical = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(56.dp)
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                Column {
                    Text(
                        text = stringResource(R.string.app_name),
                        color = MatrixWhite,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Text(
                        text = stringResource(R.string.shift_brand_tagline),
                        color = MatrixWhite.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
                // Receives the locally picked mode and the click counter, not
                // state.smartRoutingEnabled, so it gets null until a capsule is clicked on this
                // screen.
                ModeTerminalMessage(
                    selectedMode,
                    selectionPulse,
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .padding(top = 80.dp),
                    true
                )
                // The capsules are centered and pushed 60dp down, and each takes weight 1 so both
                // get equal width.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(y = 60.dp)
                ) {
                    // Marked selected from state.smartRoutingEnabled rather than selectedMode, so
                    // exactly one of the two capsules is selected at any time. Both capsules are
                    // disabled while connecting.
                    TelevisionAction(
                        label = stringResource(R.string.shift_route_smart),
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(smartModeFocus)
                            .focusProperties {
                                // Up skips Connect whenever it is disabled (no server, or
                                // connecting) and goes to Settings instead, since a disabled
                                // button cannot take focus.
                                up = if (hasSelectedServer.not() || state.isConnecting) settingsFocus else connectFocus
                                right = fullModeFocus
                            },
                        accent = MatrixBlue,
                        capsuleDrawable = R.drawable.shift_capsule_blue,
                        enabled = state.isConnecting.not(),
                        selected = state.smartRoutingEnabled,
                        onClick = {
                            selectedMode = true
                            selectionPulse += 1
                            onAction(MainAction.SetSmartRouting(true))
                        },
                    )

                    TelevisionAction(
                        label = stringResource(R.string.shift_route_all),
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(fullModeFocus)
                            .focusProperties {
                                up = if (hasSelectedServer.not() || state.isConnecting) settingsFocus else connectFocus
                                left = smartModeFocus
                                // Right follows the same rule as Connect's enabled flag: with a
                                // server and not connecting it goes to Connect, otherwise to
                                // Settings.
                                right = if (hasSelectedServer && state.isConnecting.not()) connectFocus else settingsFocus
                            },
                        accent = MatrixRed,
                        capsuleDrawable = R.drawable.shift_capsule_red,
                        enabled = state.isConnecting.not(),
                        selected = state.smartRoutingEnabled.not(),
                        onClick = {
                            selectedMode = false
                            selectionPulse += 1
                            onAction(MainAction.SetSmartRouting(false))
                        },
                    )
                }
            }
            // The right pane is capped at 480dp wide even though it shares weight equally with the
            // left pane.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .widthIn(max = 480.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                TelevisionAction(
                    label = stringResource(R.string.shift_open_settings),
                    modifier = Modifier
                        .focusRequester(settingsFocus)
                        .focusProperties {
                            // Down uses the same Connect-enabled test; when Connect cannot take
                            // focus, it falls back to the Smart capsule.
                            down = if (hasSelectedServer.not() || state.isConnecting) smartModeFocus else connectFocus
                            left = fullModeFocus
                        },
                    leadingIcon = R.drawable.ic_settings_24dp,
                    onClick = onOpenSettings
                )

                // isRunning receives the verified connected value, not state.isRunning, and
                // location is null when no server is selected.
                ConnectionReadout(
                    isConnecting = state.isConnecting,
                    isRunning = connected,
                    smartRoutingEnabled = state.smartRoutingEnabled,
                    location = selectedServer?.let { friendlyConnectionName(it.remarks) },
                    durationSeconds = state.connectionDurationSeconds,
                    downloadBytesPerSecond = state.downloadBytesPerSecond,
                    uploadBytesPerSecond = state.uploadBytesPerSecond,
                    subscriptionUsage = state.subscriptionUsage,
                    television = true
                )

                // The first matching branch wins: connecting first, then connected. A service that
                // runs but is not yet verified shows the connect label, and clicking it still
                // sends ToggleService.
                TelevisionAction(
                    label = stringResource(
                        when {
                            state.isConnecting -> R.string.shift_state_connecting
                            connected -> R.string.shift_disconnect
                            else -> R.string.shift_connect
                        }
                    ),
                    modifier = Modifier
                        .focusRequester(connectFocus)
                        .focusProperties {
                            // Down goes to the server picker below while it is enabled, otherwise it
                            // wraps back to the mode capsules on the left. Left jumps to Full mode,
                            // the capsule nearest this column.
                            down = if (hasSelectedServer && state.isRunning.not() && state.isConnecting.not()) serverFocus else smartModeFocus
                            left = fullModeFocus
                        },
                    primary = true,
                    enabled = hasSelectedServer && state.isConnecting.not(),
                    leadingIcon = R.drawable.ic_power_settings_new_24dp,
                    onClick = { onAction(MainAction.ToggleService) }
                )

                // selectedServer is a parameter, so the null check smart-casts it inside this
                // branch. Without a server the screen shows a hint, and serverFocus is never
                // attached.
                if (selectedServer != null) {
                    // Locked while running or connecting, so the server can be changed only while
                    // disconnected.
                    TelevisionAction(
                        label = friendlyLocationName(selectedServer.remarks),
                        modifier = Modifier.focusRequester(serverFocus),
                        enabled = state.isRunning.not() && state.isConnecting.not(),
                        leadingIcon = R.drawable.ic_location_24dp,
                        onClick = { showServerChooser = true }
                    )
                } else {
                    Text(
                        text = stringResource(R.string.shift_tv_add_connection),
                        color = MatrixWhite.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
    }

    if (showServerChooser) {
        // Dismissing the dialog and pressing the confirm button both only close it. The actual
        // choice happens in ServerItem, which also closes it.
        AlertDialog(
            onDismissRequest = { showServerChooser = false },
            confirmButton = {
                TextButton(onClick = { showServerChooser = false }) {
                    Text(stringResource(R.string.shift_connect))
                }
            },
            title = {
                Text(stringResource(R.string.app_name))
            },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items are keyed by guid, so guids in servers must be unique; Compose lazy
                    // lists reject duplicate keys at runtime.
                    items(servers, key = { it.guid }) { server ->
                        ServerItem(server, state, onAction) { showServerChooser = it }
                    }
                }
            }
        )
    }
}

/**
 * Focusable TV button behind every control here, in three looks chosen by parameters: capsule
 * (capsuleDrawable set), primary (larger text and height) and plain. A null selected means the
 * control is not a toggle, so it gets no indicator dot and no selected semantics.
 */
@Composable
internal fun TelevisionAction(
    label: String,
    accent: Color = MatrixWhite,
    primary: Boolean = false,
    leadingIcon: Int? = null,
    capsuleDrawable: Int? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean? = null,
    onClick: () -> Unit
) {
    // The same interaction source is handed to OutlinedButton, so the focus and press state read
    // here come from the button itself.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val pressed by interaction.collectIsPressedAsState()
    // The first matching branch wins. Capsules ignore enabled and only tint black by press or
    // focus. For other buttons, disabled beats press and focus, and focus beats primary and
    // selected; for example, a focused primary button takes the focus colour, not the primary one.
    val background = when {
        capsuleDrawable != null -> MatrixBlack.copy(alpha = if (pressed) .50f else if (focused) .30f else .06f)
        enabled.not() -> Color(0xFF121916).copy(alpha = .82f)
        pressed -> Color(0xFF34463D)
        focused -> Color(0xFF26392F)
        primary -> Color(0xFF1C352B)
        selected == true -> Color(0xFF1B2926)
        else -> Color(0xFF111B18).copy(alpha = .94f)
    }
    // Fades between background colours over 160 ms instead of jumping when focus moves.
    val animatedBackground by androidx.compose.animation.animateColorAsState(
        targetValue = background,
        animationSpec = tween(160),
        label = "tvControlFeedback"
    )
    // The focus outline takes precedence: a focused, selected control shows the white edge, and
    // the accent edge appears only on unfocused selected controls.
    val borderColor by androidx.compose.animation.animateColorAsState(
        targetValue = when {
            focused -> MatrixWhite.copy(alpha = .90f)
            selected == true -> accent.copy(alpha = .40f)
            else -> MatrixWhite.copy(alpha = .12f)
        },
        animationSpec = tween(160),
        label = "tvFocusEdge"
    )
    // fillMaxWidth comes after the caller's modifier, so inside a Row it fills the weighted slot.
    // Minimum height is 140dp for capsules, 64dp for primary buttons and 52dp otherwise. Disabled
    // colours reuse the animated background, so the when above also sets the disabled look.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (capsuleDrawable != null) 140.dp else if (primary) 64.dp else 52.dp)
            .semantics { selected?.let { this.selected = it } },
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = animatedBackground,
            contentColor = MatrixWhite,
            disabledContainerColor = animatedBackground,
            disabledContentColor = MatrixWhite.copy(alpha = .38f)
        ),
        border = BorderStroke(2.dp, borderColor),
        interactionSource = interaction
    ) {
        // The capsule layout stacks the drawable over the label; the other layouts place icon,
        // optional dot and label side by side in the button's row.
        if (capsuleDrawable != null) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Capsule(capsuleDrawable, selected == true, accent)
                Text(label, modifier = Modifier.padding(top = 4.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            }
        } else {
            if (leadingIcon != null) {
                Icon(painterResource(leadingIcon), null, modifier = Modifier.size(22.dp).padding(end = 2.dp))
                Spacer(modifier = Modifier.size(8.dp))
            }
            // A 7dp dot shows toggle state: accent when selected, faint white when not.
            if (selected != null) {
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .background(if (selected) accent.copy(alpha = .8f) else MatrixWhite.copy(alpha = .2f), CircleShape)
                )
                Spacer(modifier = Modifier.size(8.dp))
            }
            Text(
                label,
                modifier = Modifier.padding(vertical = 4.dp),
                fontWeight = FontWeight.SemiBold,
                style = if (primary) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/** One row of the TV server chooser: picking it selects the server and closes the chooser. */
@Composable
fun ServerItem(server: ServerRowUiModel, state: MainUiState, onAction: (MainAction) -> Unit, onShowServers: (Boolean) -> Unit) {
    // Marked selected when its guid matches state.selectedGuid, so the current server is flagged
    // in the list.
    TelevisionAction(
        label = friendlyLocationName(server.remarks),
        selected = server.guid == state.selectedGuid,
        onClick = {
            onAction(MainAction.SelectServer(server.guid))
            onShowServers(false)
        },
    )
}
