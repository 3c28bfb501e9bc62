/*
 * Builds the phone home screen for the connection service and the helpers it needs. MainScreen
 * collects the view model's UI state and the server flow of the active group, then picks the
 * current server. On a television it hands everything to TelevisionHome. Otherwise it stacks a
 * background image, a gradient, animated rain, a header, a connection readout, route cards with a
 * typed terminal message, a connect button and a server footer, all covered at first by a timed
 * boot overlay. Taps never change connection state here: they become MainAction or MainDestination
 * callbacks, and the screen keeps only UI-local state such as list expansion, the boot flag and a
 * message counter. Small pure functions format durations, names and dates and decide when controls
 * are enabled.
 */
package com.belvetec.ang.ui.main

import android.app.Activity
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.belvetec.ang.R
import com.belvetec.ang.extension.toTrafficString
import com.belvetec.ang.ui.compose.isTelevision
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Palette shared by every composable below. The connection accent is MatrixBlue when smart routing
 * is on and MatrixRed otherwise, matching the colors of the two route cards.
 */
val MatrixBlack = Color(0xFF020705)
val MatrixGreen = Color(0xFF68FF7A)
val MatrixBlue = Color(0xFF35A7FF)
val MatrixRed = Color(0xFFFF334F)
val MatrixWhite = Color(0xFFF2F7F3)
/**
 * Monospace family used for all phone-layout text. The television variants of the shared
 * composables swap it for the theme's bodyLarge family instead.
 */
private val TerminalFont = FontFamily.Monospace

/**
 * Renders the home screen from mainViewModel's state and reports every user intent through
 * onAction or onNavigate, without writing to the view model itself. The television check returns
 * before any phone-only state is remembered, so the boot overlay, route cards and footer are never
 * built on a TV.
 */
@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
) {
    val view = LocalView.current
    // SideEffect runs after every successful composition and asks for light system-bar icons over
    // the dark background. When the view's context is not an Activity, the block returns without
    // touching the window.
    SideEffect {
        val activity = view.context as? Activity ?: return@SideEffect
        WindowCompat.getInsetsController(activity.window, view).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // stops updating while the screen is in the background.
    val state by mainViewModel.uiState.collectAsStateWithLifecycle()
    // When no group is selected, the first group's id is used. With no groups at all the id is the
    // empty string, and that empty id is still passed to serverGroupState.
    val activeGroupId = state.selectedGroupId.ifEmpty { state.groups.firstOrNull()?.id.orEmpty() }
    // Keyed on the group id, so the same flow instance survives recomposition and a new one is
    // requested only when the active group changes.
    val serverGroupFlow = remember(activeGroupId) { mainViewModel.serverGroupState(activeGroupId) }
    val servers by serverGroupFlow.collectAsStateWithLifecycle()
    // Null when nothing is selected or when the selected guid is not among this group's rows. A
    // null here disables the connect button and turns the footer into an add-connection entry.
    val current = servers.rows.firstOrNull { it.guid == state.selectedGuid }
    if (isTelevision()) {
        TelevisionHome(
            state = state,
            servers = servers.rows,
            selectedServer = current,
            onAction = onAction,
            onOpenSettings = { onNavigate(MainDestination.Settings) },
        )
        return
    }
    // rememberSaveable keeps the list's open state and the boot flag across configuration changes.
    // Once the overlay has hidden, a rotation does not bring it back.
    var showServers by rememberSaveable { mutableStateOf(false) }
    var preBoot by rememberSaveable { mutableStateOf(true) }
    // Stays null until the user taps a route card. It only feeds the terminal message; the real
    // setting comes back through state.smartRoutingEnabled.
    var pendingSmartRoutingChoice by remember { mutableStateOf<Boolean?>(null) }
    // Starts at 0, which ModeTerminalMessage treats as no event yet. Each tap increments it, so
    // the message replays even when the same mode is picked twice in a row.
    var terminalMessageIndex by remember { mutableStateOf(0) }
    // A running service counts as connected only after the connection is verified. Until then the
    // readout, the rain and the footer dot all treat it as not connected.
    val connected = state.isRunning && state.isConnectionVerified
    val connectionAccent = if (state.smartRoutingEnabled) MatrixBlue else MatrixRed
    // Hide the boot overlay after a short delay
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the composition enters. After 1650 ms preBoot
        // flips to false and the overlay starts its 420 ms fade-out.
        delay(1650)
        preBoot = false
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MatrixBlack),
    ) {
        // Drawn first, so every later child of this Box paints over the cropped background image.
        Image(
            painter = painterResource(R.drawable.shift_matrix_operator_v1),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The gradient dims the top edge slightly, is fully transparent at 42 % of the height and
        // becomes nearly opaque (alpha 0.96) at the bottom, where the button and footer sit.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to MatrixBlack.copy(alpha = 0.18f),
                        0.42f to Color.Transparent,
                        0.76f to MatrixBlack.copy(alpha = 0.28f),
                        1f to MatrixBlack.copy(alpha = 0.96f),
                    ),
                ),
        )
        // Rain runs at full intensity while connecting and at 0.72 once connected. It is removed
        // entirely when neither holds, which also stops its infinite transition.
        if (state.isConnecting || connected) {
            MatrixRain(
                modifier = Modifier.fillMaxSize(),
                intensity = if (state.isConnecting) 1f else 0.72f,
            )
        }

        // Top padding equals the status-bar inset, so the header starts below the system bar. The
        // weighted Spacer then pushes the route cards, button and footer to the bottom of the
        // screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()),
            verticalArrangement = Arrangement.Top,
        ) {
            MatrixHeader { onNavigate(MainDestination.Settings) }

            ConnectionReadout(
                isConnecting = state.isConnecting,
                isRunning = connected,
                smartRoutingEnabled = state.smartRoutingEnabled,
                location = current?.friendlyLocationName(),
                durationSeconds = state.connectionDurationSeconds,
                downloadBytesPerSecond = state.downloadBytesPerSecond,
                uploadBytesPerSecond = state.uploadBytesPerSecond,
                subscriptionUsage = state.subscriptionUsage,
            )

            Spacer(Modifier.weight(1f))

            Box(Modifier.fillMaxWidth()) {
                // Route cards are disabled only while a connection attempt is in progress.
                RouteChoice(
                    smartRoutingEnabled = state.smartRoutingEnabled,
                    enabled = routeSelectionEnabled(state.isConnecting),
                ) { newChoice ->
                    pendingSmartRoutingChoice = newChoice
                    // The local message state is updated before the action is sent, so the typed
                    // message describes the tapped mode even before the view model reports the new
                    // setting.
                    terminalMessageIndex += 1
                    onAction(MainAction.SetSmartRouting(newChoice))
                }
                // Placed 112 dp above the top of the route cards within the same Box. Showing or
                // hiding the message therefore never shifts the rest of the layout.
                ModeTerminalMessage(
                    smartMode = pendingSmartRoutingChoice,
                    eventId = terminalMessageIndex,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = (-112).dp),
                )
            }

            // Enabled only when a current server exists and no connection attempt is in progress.
            // A click always sends ToggleService and leaves the connect-or-disconnect decision to
            // the view model.
            ConnectionButton(
                isConnecting = state.isConnecting,
                isRunning = connected,
                enabled = connectionButtonEnabled(current != null, state.isConnecting),
                accent = connectionAccent,
                onClick = { onAction(MainAction.ToggleService) },
            )

            // Rows other than the selected one. If selectedGuid is not in this group, every row of
            // the group appears here.
            val others = servers.rows.filter { it.guid != state.selectedGuid }
            // serverSelectionEnabled uses the raw isRunning flag, so the server list locks as soon
            // as the service runs, even before the connection is verified. Picking a server also
            // collapses the list.
            ConnectionFooter(
                isRunning = connected,
                selectedServer = current,
                otherServers = others,
                expanded = showServers,
                serverSelectionEnabled = !state.isRunning && !state.isConnecting,
                onExpand = { showServers = !showServers },
                onSelectServer = {
                    onAction(MainAction.SelectServer(it))
                    showServers = false
                },
                onAddConnection = { onNavigate(MainDestination.Settings) },
            )
        }

        // Declared last in the Box so it covers everything beneath it. It hides only through the
        // LaunchedEffect above.
        AnimatedVisibility(
            visible = preBoot,
            enter = fadeIn(animationSpec = tween(160)),
            exit = fadeOut(animationSpec = tween(420)),
        ) {
            // The overlay shows fixed string resources and reads no state, so its route line is
            // the same whatever server or mode is selected.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MatrixBlack)
                    .padding(start = 26.dp, end = 26.dp, top = 92.dp, bottom = 42.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = stringResource(R.string.matrix_commands_later),
                    color = MatrixGreen.copy(alpha = 0.86f),
                    fontSize = 14.sp,
                    fontFamily = TerminalFont,
                )
                Spacer(Modifier.height(26.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "$",
                        color = MatrixGreen,
                        fontSize = 24.sp,
                        fontFamily = TerminalFont,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = stringResource(R.string.matrix_requesting_secure_route),
                        color = MatrixGreen,
                        fontSize = 18.sp,
                        fontFamily = TerminalFont,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "_",
                        color = MatrixGreen,
                        fontSize = 18.sp,
                        fontFamily = TerminalFont,
                    )
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    text = stringResource(R.string.matrix_selected_route),
                    color = MatrixGreen.copy(alpha = 0.86f),
                    fontSize = 14.sp,
                    fontFamily = TerminalFont,
                )
                Text(
                    text = stringResource(R.string.matrix_no_route_selected),
                    color = MatrixGreen.copy(alpha = 0.86f),
                    fontSize = 14.sp,
                    fontFamily = TerminalFont,
                )
                Spacer(Modifier.height(28.dp))
                Row {
                    Text(
                        text = stringResource(R.string.matrix_press),
                        color = MatrixGreen,
                        fontSize = 18.sp,
                        fontFamily = TerminalFont,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = stringResource(R.string.matrix_green_button_to_connect),
                        color = MatrixWhite,
                        fontSize = 18.sp,
                        fontFamily = TerminalFont,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

// Stores the new smart-routing choice, bumps the refresh counter and forwards the action.
private fun onSmartRoutingChanged(onAction: (MainAction) -> Unit, smartEnabled: MutableState<Boolean>, routeRefreshTick: MutableState<Int>, enabled: Boolean) {
    smartEnabled.value = enabled
    routeRefreshTick.value = routeRefreshTick.value + 1
    onAction(MainAction.SetSmartRouting(enabled))
}

@Composable
private fun MatrixHeader(onOpenSettings: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(MatrixGreen),
        )
        Text(
            stringResource(R.string.app_name).uppercase(Locale.getDefault()),
            Modifier
                .weight(1f)
                .padding(start = 10.dp),
            color = MatrixWhite,
            fontFamily = TerminalFont,
            letterSpacing = 1.4.sp,
            fontWeight = FontWeight.Bold,
        )
        IconButton(onClick = onOpenSettings) {
            Icon(
                Icons.Filled.Settings,
                stringResource(R.string.title_settings),
                tint = MatrixWhite,
            )
        }
    }
}


@Composable
fun ConnectionReadout(
    isConnecting: Boolean,
    isRunning: Boolean,
    smartRoutingEnabled: Boolean,
    location: String?,
    durationSeconds: Long,
    downloadBytesPerSecond: Long,
    uploadBytesPerSecond: Long,
    subscriptionUsage: SubscriptionUsage?,
    television: Boolean = false
) {
    // Connecting is checked first, so a reconnect that arrives while isRunning is still true reads
    // as connecting.
    val bigState = stringResource(
        if (isConnecting) R.string.shift_state_connecting
        else if (isRunning) R.string.shift_state_connected
        else R.string.shift_state_disconnected
    )
    val accent = if (smartRoutingEnabled) MatrixBlue else MatrixRed
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // On phones the headline is green while connecting or connected and dimmed white when
        // idle. On television it is always plain white.
        Text(
            text = bigState.uppercase(Locale.getDefault()),
            color = if (television) MatrixWhite else if (isRunning || isConnecting) MatrixGreen else MatrixWhite.copy(alpha = 0.72f),
            fontWeight = FontWeight.Bold,
            fontFamily = if (television) MaterialTheme.typography.bodyLarge.fontFamily else TerminalFont,
            letterSpacing = 2.2.sp,
            style = if (television) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.bodyLarge
        )
        // While running, this line shows the server location, or nothing when location is null.
        // Otherwise it names the current routing mode.
        Text(
            text = if (isRunning) location.orEmpty()
                else stringResource(if (smartRoutingEnabled) R.string.shift_route_smart else R.string.shift_route_all),
            color = if (television) MatrixWhite.copy(alpha = 0.72f) else accent,
            fontFamily = if (television) MaterialTheme.typography.bodyLarge.fontFamily else TerminalFont,
            style = if (television) MaterialTheme.typography.titleMedium else MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 5.dp)
        )
        // Duration comes from formatConnectionDuration (for example 125 s → "02:05"), and both
        // speeds come from toTrafficString.
        if (isRunning) {
            Text(
                text = stringResource(
                    R.string.shift_connection_live_stats,
                    formatConnectionDuration(durationSeconds),
                    downloadBytesPerSecond.toTrafficString(),
                    uploadBytesPerSecond.toTrafficString()
                ),
                color = MatrixWhite.copy(alpha = 0.88f),
                fontWeight = FontWeight.Medium,
                fontFamily = if (television) MaterialTheme.typography.bodyLarge.fontFamily else TerminalFont,
                style = if (television) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp)
            )
            subscriptionUsage?.let { usage ->
                val remaining = remainingSubscriptionBytes(usage)
                Text(
                    text = stringResource(
                        R.string.shift_connection_usage,
                        usage.usedBytes.toTrafficString(),
                        remaining?.toTrafficString() ?: stringResource(R.string.shift_settings_subscription_unlimited)
                    ),
                    color = (if (television) MatrixWhite else MatrixGreen).copy(alpha = 0.86f),
                    fontWeight = FontWeight.Medium,
                    fontFamily = if (television) MaterialTheme.typography.bodyLarge.fontFamily else TerminalFont,
                    style = if (television) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 3.dp)
                )
                // Prefer the days left until the next reset; fall back to the reset interval
                val resetText = usage.resetsAtEpochSeconds
                    ?.let { subscriptionDaysRemaining(it, System.currentTimeMillis() / 1000L) }
                    ?.let { days -> stringResource(R.string.shift_settings_subscription_reset_days, days) }
                    ?: usage.resetIntervalDays?.let { days -> stringResource(R.string.shift_settings_subscription_reset_interval, days) }
                // The elvis above applies to the whole chain. A reset date for which
                // subscriptionDaysRemaining yields null also falls back to the interval, and when
                // neither value exists the line is omitted. The current time is passed in seconds,
                // milliseconds divided by 1000.
                if (resetText != null) {
                    Text(
                        text = resetText,
                        color = MatrixWhite.copy(alpha = 0.66f),
                        fontWeight = FontWeight.Medium,
                        fontFamily = if (television) MaterialTheme.typography.bodyLarge.fontFamily else TerminalFont,
                        style = if (television) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun RouteChoice(
    smartRoutingEnabled: Boolean,
    enabled: Boolean,
    onModeChanged: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        RealityChoice(
            selected = smartRoutingEnabled,
            enabled = enabled,
            accent = MatrixBlue,
            capsuleDrawable = R.drawable.shift_capsule_blue,
            label = stringResource(R.string.shift_route_smart),
            onClick = { onModeChanged(true) },
            modifier = Modifier.weight(1f)
        )
        RealityChoice(
            selected = !smartRoutingEnabled,
            enabled = enabled,
            accent = MatrixRed,
            capsuleDrawable = R.drawable.shift_capsule_red,
            label = stringResource(R.string.shift_route_all),
            onClick = { onModeChanged(false) },
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun RealityChoice(
    selected: Boolean,
    enabled: Boolean,
    accent: Color,
    capsuleDrawable: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val haptic = LocalHapticFeedback.current
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(22.dp)

    // Selected cards get a darker fill (0.82 against 0.62 alpha) and a thicker accent border (1.5
    // dp against a faint 0.7 dp white one).
    Surface(
        modifier = modifier
            .height(160.dp)
            .semantics {
                this.selected = selected
                stateDescription = label
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.RadioButton
            ) {
                // The haptic fires before onClick, and only for enabled cards, because a disabled
                // clickable ignores taps.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onClick()
            },
        shape = shape,
        color = MatrixBlack.copy(alpha = if (selected) 0.82f else 0.62f),
        border = BorderStroke(
            width = if (selected) 1.5.dp else 0.7.dp,
            color = if (selected) accent else MatrixWhite.copy(alpha = 0.18f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The capsule glows and shines only on the selected card.
            Capsule(capsuleDrawable, selected, accent)
            Text(
                text = label.uppercase(Locale.getDefault()),
                modifier = Modifier.padding(top = 8.dp),
                color = if (selected) MatrixWhite else MatrixWhite.copy(alpha = 0.68f),
                fontFamily = TerminalFont,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/*
 * Terminal-style mode message: types its text out one character at a time,
 * keeps it on screen for a while and then fades it away.
 */
@Composable
fun ModeTerminalMessage(smartMode: Boolean?, eventId: Int, modifier: Modifier = Modifier, television: Boolean = false) {
    val text = when (smartMode) {
        true -> stringResource(R.string.shift_terminal_smart_message)
        false -> stringResource(R.string.shift_terminal_all_message)
        // A null mode maps to the empty string, which the effect below treats as nothing to show.
        null -> ""
    }
    var visible by remember { mutableStateOf(false) }
    var typedText by remember { mutableStateOf("") }

    // Keyed on eventId and text. A new event or a changed text cancels the running coroutine and
    // restarts typing from an empty string, so rapid taps never interleave two messages.
    LaunchedEffect(eventId, text) {
        // eventId 0 is the state before any tap, so the first composition shows nothing.
        if (eventId == 0 || text.isEmpty()) return@LaunchedEffect
        visible = true
        typedText = ""
        // Each step publishes one more character. A 40-character message takes about 40 × 18 = 720
        // ms to type, stays for 5200 ms and then fades out over 260 ms.
        text.indices.forEach { index ->
            typedText = text.take(index + 1)
            delay(18)
        }
        delay(5200)
        visible = false
    }

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(140)),
        exit = fadeOut(animationSpec = tween(260))
    ) {
        // The bubble is capped at 440 dp wide on television and at 330 dp on phones.
        val messageWidth = if (television) 440.dp else 330.dp
        Surface(
            modifier = Modifier
                .widthIn(max = messageWidth)
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xF20A0E0C),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(0.8.dp, MatrixGreen.copy(alpha = 0.5f))
        ) {
            MessageContent(television, typedText)
        }
    }
}


@Composable
private fun MessageContent(television: Boolean, typedText: String) {
    modeTerminalMessage(television, remember { mutableStateOf("") }.apply { value = typedText })
}

@Composable
private fun ConnectionButton(
    isConnecting: Boolean,
    isRunning: Boolean,
    enabled: Boolean,
    accent: Color,
    onClick: () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val transition = rememberInfiniteTransition(label = "connectionPulse")
    // Pulse swings between 0.18 and 0.62 and back, taking 900 ms each way.
    val pulse by transition.animateFloat(
        initialValue = 0.18f,
        targetValue = 0.62f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "connectionPulseAlpha"
    )

    // The label shows disconnect while running and connect otherwise, including while connecting.
    val label = stringResource(
        if (isRunning) R.string.shift_disconnect else R.string.shift_connect
    )
    val shape = RoundedCornerShape(18.dp)
    val containerColor = MatrixBlack.copy(alpha = if (enabled) 0.86f else 0.58f)
    // Idle buttons get a steady green outline; connecting or running ones pulse in the accent color.
    val lineColor = when {
        // The disabled case wins first. Because MainScreen disables the button while connecting,
        // there the pulsing outline shows only while running, with alpha between 0.48 and 0.92.
        !enabled -> MatrixWhite.copy(alpha = 0.20f)
        isConnecting || isRunning -> accent.copy(alpha = pulse + 0.30f)
        else -> MatrixGreen.copy(alpha = 0.66f)
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 12.dp)
            .height(58.dp)
            .semantics(mergeDescendants = false) {
                // The upper-cased visible label is also set as the content description, so the
                // button announces the same wording.
                contentDescription = label
            }
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onClick()
                }
            ),
        shape = shape,
        color = containerColor,
        border = BorderStroke(1.5.dp, lineColor),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The sweep is drawn only while connecting, behind the label in the same Box.
            if (isConnecting) {
                // Highlight band that sweeps across the button with the pulse.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The band is centred at pulse × width and spans 90 dp on each side. On a 300
                    // px-wide button at pulse 0.5 the centre sits at 150 px, and it moves back and
                    // forth between 18 % and 62 % of the width.
                    val x = size.width * pulse
                    drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color.Transparent,
                                accent.copy(alpha = 0.24f),
                                Color.Transparent
                            ),
                            startX = x - 90.dp.toPx(),
                            endX = x + 90.dp.toPx()
                        )
                    )
                }
            }
            Text(
                text = label.uppercase(Locale.getDefault()),
                color = if (enabled) MatrixWhite else MatrixWhite.copy(alpha = 0.34f),
                fontFamily = TerminalFont,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.6.sp
            )
        }
    }
}

@Composable
private fun ConnectionFooter(
  isRunning: Boolean,
  selectedServer: ServerRowUiModel?,
  otherServers: List<ServerRowUiModel>,
  expanded: Boolean,
  serverSelectionEnabled: Boolean,
  onExpand: () -> Unit,
  onSelectServer: (String) -> Unit,
  onAddConnection: () -> Unit,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 22.dp, vertical = 6.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // An expanded footer with no other servers shows no list at all, only the row below.
    if (expanded && otherServers.isNotEmpty()) {
      Surface(
        modifier = Modifier
          .fillMaxWidth()
          .padding(bottom = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = MatrixBlack.copy(alpha = 0.96f),
        border = BorderStroke(0.7.dp, MatrixGreen.copy(alpha = 0.34f)),
      ) {
        Column(modifier = Modifier.padding(6.dp)) {
          // At most four other servers are listed. Each row's click lambda is remembered by
          // callback and row, so it stays the same instance while both are unchanged.
          otherServers.take(4).forEach { row ->
            val selectServer = remember(onSelectServer, row) {
              { onSelectServer(row.guid) }
            }
            Text(
              text = row.friendlyLocationName(),
              modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.RadioButton, onClick = selectServer)
                .padding(12.dp),
              color = MatrixWhite,
              fontFamily = TerminalFont,
            )
          }
        }
      }
    }
    // Without a selected server the row opens the add-connection flow instead of the server list.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(44.dp)
        .clip(RoundedCornerShape(13.dp))
        .background(MatrixWhite.copy(alpha = 0.07f))
        .clickable(
          enabled = selectedServer == null || serverSelectionEnabled,
          role = Role.Button,
          onClick = if (selectedServer == null) onAddConnection else onExpand,
        )
        .padding(horizontal = 13.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The dot is green only while connected in the verified sense passed from MainScreen;
      // otherwise it is dimmed white.
      Box(
        modifier = Modifier
          .size(7.dp)
          .clip(CircleShape)
          .background(if (isRunning) MatrixGreen else MatrixWhite.copy(alpha = 0.38f)),
      )
      // Without a selected server, the row shows the empty-action label. Long names are cut to one
      // line with an ellipsis.
      Text(
        text = selectedServer?.friendlyLocationName() ?: stringResource(R.string.shift_empty_action),
        modifier = Modifier
          .weight(1f)
          .padding(start = 9.dp),
        color = MatrixWhite,
        fontWeight = FontWeight.Bold,
        fontFamily = TerminalFont,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
  }
}

@Composable
fun MatrixRain(
    modifier: Modifier,
    intensity: Float,
    columnCount: Int = 26
) {
    // One Paint is reused for every glyph. Its color, size, typeface and shadow are set again for
    // each cell before drawText, so no cell inherits settings from the previous one.
    val painter = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE }
    }
    val transition = rememberInfiniteTransition(label = "matrixRain")
    // Phase runs linearly from 0 to 1 every 4600 ms and then restarts at 0.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4_600, easing = LinearEasing)),
        label = "matrixRainPhase"
    )

    // The lambda is rebuilt only when its keys change. It reads phase through the animated state
    // each time it draws, so frames advance without recreating the lambda.
    val draw: DrawScope.() -> Unit = remember(columnCount, intensity, painter) {
        {
            val glyphs = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜ"
            // Vertical spacing between cells in a trail, in pixels.
            val cell = 17.dp.toPx()
            repeat(columnCount) { column ->
                val x = size.width * (0.45f + column) / columnCount
                // * and % share precedence and bind left to right, so this is 10 + (column × 7) %
                // 13. Column 2 gets 10 + 14 % 13 = 11 cells, and lengths range from 10 to 22.
                val length = 10 + column * 7 % 13
                // Speed multipliers range from 0.56 to 1.16. Column 2 gets 22 % 9 = 4, so 0.56 + 4
                // × 0.075 = 0.86.
                val speed = 0.56f + (column * 11 % 9) * 0.075f
                // The fraction wraps to [0, 1) and is scaled over the height plus the trail
                // length, so a whole trail can leave the bottom before its head reappears at the
                // top. The column × 0.137 term staggers where each column starts.
                val head = ((phase * speed) + column * 0.137f) % 1f * (size.height + length * cell)
                // Each column is a falling trail; its first cell is the bright, glowing head.
                repeat(length) { index ->
                    val y = head - index * cell
                    // Cells more than one cell above or below the canvas are skipped.
                    // return@repeat skips only this cell, not the rest of the trail.
                    if (y < -cell || y > size.height + cell) return@repeat
                    val cellIsHead = index == 0
                    // Trail alpha falls with the square of the distance from the head and is
                    // varied per cell. For example, column 0, index 5, length 10 gives 0.52 × 0.25
                    // × (0.72 + 65 % 29 / 100) = 0.52 × 0.25 × 0.79 ≈ 0.10, before intensity is
                    // applied.
                    val alpha = if (cellIsHead) 0.98f else
                        0.52f * (1f - index / length.toFloat()).let { it * it } *
                            (0.72f + ((column * 17 + index * 13) % 29) / 100f)
                    val alphaScale = alpha * intensity
                    // The glyph index depends on column, cell and phase × 54, so each cell changes
                    // glyph 54 times per phase cycle. The modulo keeps the index inside the glyph
                    // string.
                    val randomGlyph = (column * 19 + index * 7 + (phase * 54f).toInt()) % glyphs.length
                    painter.color = if (cellIsHead) MatrixWhite.copy(alpha = alphaScale).toArgb() else
                        MatrixGreen.copy(alpha = alphaScale).toArgb()
                    // Glyph size cycles through 9, 10 and 11 dp across neighbouring columns.
                    painter.textSize = (9 + column % 3).dp.toPx()
                    painter.typeface = if (cellIsHead) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) else
                        Typeface.MONOSPACE
                    // Only the head gets a green glow shadow; every other cell clears it.
                    if (cellIsHead) painter.setShadowLayer(7.dp.toPx(), 0f, 0f, MatrixGreen.toArgb()) else
                        painter.clearShadowLayer()
                    drawContext.canvas.nativeCanvas.drawText(
                        glyphs[randomGlyph].toString(),
                        x,
                        y,
                        painter
                    )
                }
            }
            // Clears the shadow after all columns are drawn, so the shared Paint never keeps the
            // head's glow.
            painter.clearShadowLayer()
        }
    }
    Canvas(modifier, onDraw = draw)
}

@Composable
internal fun BootSequence() {
    val name = stringResource(R.string.app_name)
    val transition = rememberInfiniteTransition(label = "boot")
    // Scan goes from 0 to 1 in 720 ms and then jumps back to 0, since the repeat mode is restart
    // rather than reverse.
    val scan by transition.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(720, easing = LinearEasing)),
        label = "bootScan"
    )
    Box(
        Modifier
            .fillMaxSize()
            .background(MatrixBlack)
            .semantics {
                contentDescription = name
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                name.uppercase(Locale.getDefault()),
                color = MatrixWhite,
                letterSpacing = 8.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TerminalFont,
                style = MaterialTheme.typography.displaySmall
            )
            // The remembered lambda reads scan inside onDrawBehind, so each animation frame only
            // redraws the bar and does not recompose it.
            val progress: CacheDrawScope.() -> DrawResult = remember {
                {
                    onDrawBehind {
                        drawRect(MatrixGreen.copy(alpha = 0.14f))
                        // The filled part spans scan × width. At scan 0.5 on the 214 dp bar, 107
                        // dp are filled over the faint full-width track.
                        drawRect(
                            MatrixGreen,
                            size = Size(size.width * scan, size.height)
                        )
                    }
                }
            }
            Box(
                Modifier
                    .padding(top = 28.dp)
                    .width(214.dp)
                    .height(2.dp)
                    .drawWithCache(progress)
            )
        }
    }
}

/**
 * Splits seconds into parts with integer division. For example, 3725 s gives hours 1, minutes
 * (3725 % 3600) / 60 = 2 and seconds 5.
 */
private fun formatConnectionDuration(totalSeconds: Long): String {
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60

    // Hours appear only from one hour on. 3725 s formats as "01:02:05" and 125 s as "02:05";
    // Locale.ROOT keeps the digits ASCII.
    return if (hours > 0) {
        String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
    }
}

/**
 * Lets server rows be shown by location, using the name parser for remarks below.
 */
private fun ServerRowUiModel.friendlyLocationName(): String {
    return friendlyLocationName(remarks)
}

/**
 * Row-based form of friendlyConnectionName, delegating to the remarks version below.
 */
private fun friendlyConnectionName(row: ServerRowUiModel): String {
    return friendlyConnectionName(row.remarks)
}

/**
 * Keeps the text before the first " (", turns underscores into spaces and trims. "New_Site
 * (Main_Link)" becomes "New Site", and remarks without parentheses are kept whole.
 */
fun friendlyLocationName(remarks: String): String {
    return remarks
        .substringBefore(" (")
        .replace('_', ' ')
        .trim()
}

// Uses the text inside the first parentheses, falling back to the location name.
fun friendlyConnectionName(remarks: String): String {
    // substringAfter returns "" when " (" is missing, which makes the result blank and falls back
    // to the location name. "New_Site (Main_Link)" gives "Main Link", while "New_Site" gives "New
    // Site".
    return remarks
        .substringAfter(" (", "")
        .substringBefore(')')
        .replace('_', ' ')
        .trim()
        .ifBlank { friendlyLocationName(remarks) }
}

/**
 * Kotlin's nullable equals returns false for a null network. The match ignores case, so "XHTTP"
 * also returns true.
 */
fun usesModernTransport(network: String?): Boolean =
    network.equals("xhttp", ignoreCase = true)

fun formatSubscriptionExpiry(epochSeconds: Long): String {
    // The Russian locale and the spelled-out month are fixed, whatever the device language. The
    // date uses the default time zone, and seconds are multiplied by 1000 to get milliseconds.
    val formatter = SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))
    return formatter.format(Date(epochSeconds * 1000))
}

/**
 * True only with a selected server and no connection attempt in progress.
 */
fun connectionButtonEnabled(
    hasSelectedServer: Boolean,
    isConnecting: Boolean,
): Boolean = hasSelectedServer && !isConnecting

/**
 * Route choice is locked only while connecting.
 */
fun routeSelectionEnabled(isConnecting: Boolean): Boolean = !isConnecting

// Terminal-style window: a title bar with three dots, then the message with a block cursor.
@Composable
private fun modeTerminalMessage(
    expanded: Boolean,
    state: MutableState<String>,
) {
    // The prompt and the block cursor are always added, so the bubble shows "> ▌" even before the
    // first character is typed.
    val message = "> ${state.value}▌"
    Column(horizontalAlignment = Alignment.Start) {
        // A fixed 28 dp title bar, drawn above the message text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .background(Color(0xFF252A27))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(Color(0xFFFF5F57), CircleShape),
            )
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(Color(0xFFFFBD2E), CircleShape),
            )
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(Color(0xFF28C840), CircleShape),
            )
            Text(
                text = stringResource(R.string.shift_terminal_title),
                color = MatrixWhite.copy(alpha = 0.70f),
                style = MaterialTheme.typography.labelSmall,
                fontFamily = TerminalFont,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
        // The expanded parameter carries the television flag from MessageContent. It picks
        // bodyMedium on television and bodySmall on phones.
        Text(
            text = message,
            color = MatrixGreen,
            style = if (expanded) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
            fontFamily = TerminalFont,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}

@Composable
fun Capsule(
    drawable: Int,
    active: Boolean,
    accent: Color,
) {
    val infiniteTransition = rememberInfiniteTransition(label = "capsuleGlow")
    // The glow and the shine use different periods (1450 ms and 1600 ms), so their peaks drift
    // apart instead of pulsing together.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.22f,
        targetValue = 0.56f,
        animationSpec = infiniteRepeatable(
            animation = tween(1450),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "capsuleGlowAlpha",
    )
    val shineAlpha by infiniteTransition.animateFloat(
        initialValue = 0.03f,
        targetValue = 0.17f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "capsuleGlintAlpha",
    )
    Box(
        modifier = Modifier.size(86.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (active) {
            // The glow fades from the accent color at the centre to transparent at the edge,
            // clipped to a circle, and its whole layer alpha follows glowAlpha.
            Box(
                modifier = Modifier
                    .size(86.dp)
                    .graphicsLayer { alpha = glowAlpha }
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                accent.copy(alpha = 0.34f),
                                Color.Transparent,
                            )
                        ),
                        shape = CircleShape,
                    )
            )
        }
        // The drawable resource id is passed straight to AsyncImage as its model, and the image is
        // sized to 78 dp inside the 86 dp box.
        AsyncImage(
            model = drawable,
            contentDescription = null,
            modifier = Modifier.size(78.dp),
            contentScale = ContentScale.Fit
        )
        if (active) {
            // The second copy is drawn over the first with a low, pulsing alpha, between 0.03 and
            // 0.17, which brightens the active capsule.
            AsyncImage(
                model = drawable,
                contentDescription = null,
                modifier = Modifier
                    .size(78.dp)
                    .graphicsLayer { alpha = shineAlpha },
                contentScale = ContentScale.Fit
            )
        }
    }
}
