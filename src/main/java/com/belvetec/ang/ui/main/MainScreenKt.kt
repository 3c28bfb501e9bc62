package com.belvetec.ang.ui.main

import android.app.Activity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.isTelevision
import kotlinx.coroutines.delay

val MatrixBlack = Color(0xFF020705)
val MatrixGreen = Color(0xFF68FF7A)
val MatrixBlue = Color(0xFF35A7FF)
val MatrixRed = Color(0xFFFF334F)
val MatrixWhite = Color(0xFFF2F7F3)
private val TerminalFont = FontFamily.Monospace

@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
) {
    val view = LocalView.current
    // SideEffect runs after every successful composition, so this re-applies light status and
    // navigation bar icons over the dark background whenever the screen recomposes.
    SideEffect {
        // The view's context may not be an Activity, for example when it is wrapped; in that case
        // the bar styling is skipped rather than failing the cast.
        val activity = view.context as? Activity ?: return@SideEffect
        WindowCompat.getInsetsController(activity.window, view).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }
    val state by mainViewModel.uiState.collectAsStateWithLifecycle()
    // With no saved group selection the first group is used. With no groups at all this becomes an
    // empty id.
    val activeGroupId = state.selectedGroupId.ifEmpty { state.groups.firstOrNull()?.id.orEmpty() }
    // Keyed on the group id so the server flow is only re-requested when the active group changes,
    // not on every recomposition.
    val serverGroupFlow = remember(activeGroupId) { mainViewModel.serverGroupState(activeGroupId) }
    val servers by serverGroupFlow.collectAsStateWithLifecycle()
    // Null when the selected server is not in the active group's rows, which also disables the
    // connection button below.
    val current = servers.rows.firstOrNull { it.guid == state.selectedGuid }
    // Television returns early, so the phone-only state below is never created on that path.
    if (isTelevision()) {
        TelevisionHome(
            state = state,
            servers = servers.rows,
            current = current,
            onAction = onAction,
            onNavigate = { onNavigate(MainDestination.Settings) },
        )
        return
    }
    // Saveable, so the server list and boot overlay survive configuration changes. After
    // recreation the delay runs again but the overlay is already hidden.
    var showServers by rememberSaveable { mutableStateOf(false) }
    var preBoot by rememberSaveable { mutableStateOf(true) }
    // Plain remember: the pending choice and message counter reset when the activity is recreated.
    var pendingSmartRoutingChoice by remember { mutableStateOf<Boolean?>(null) }
    var terminalMessageIndex by remember { mutableStateOf(0) }
    // A running service counts as connected only once the connection is verified. Until then the
    // UI treats it as not connected.
    val connected = state.isRunning && state.isConnectionVerified
    val connectionAccent = if (state.smartRoutingEnabled) MatrixBlue else MatrixRed
    // Hide the boot overlay after a short delay
    LaunchedEffect(Unit) {
        // Combined with the 420 ms fade-out, the overlay is fully gone about 2070 ms after first
        // composition.
        delay(1650)
        preBoot = false
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MatrixBlack),
    ) {
        Image(
            painter = painterResource(R.drawable.shift_matrix_operator_v1),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Light tint at the top, clear through the middle, and 96% black at the bottom behind the
        // footer controls.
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
        // Rain only while connecting or verified connected. It runs at full intensity while
        // connecting and 0.72 once connected.
        if (state.isConnecting || connected) {
            MatrixRain(
                modifier = Modifier.fillMaxSize(),
                intensity = if (state.isConnecting) 1f else 0.72f,
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()),
            verticalArrangement = Arrangement.Top,
        ) {
            MatrixHeader { onNavigate(MainDestination.Settings) }

            ConnectionReadout(
                connecting = state.isConnecting,
                connected = connected,
                smartRouting = state.smartRoutingEnabled,
                location = current?.friendlyLocationName(),
                connectedSeconds = state.connectionDurationSeconds,
                downloadBytesPerSecond = state.downloadBytesPerSecond,
                uploadBytesPerSecond = state.uploadBytesPerSecond,
                subscriptionUsage = state.subscriptionUsage,
            )

            // Takes all spare height so the route choice, button and footer sit at the bottom.
            Spacer(Modifier.weight(1f))

            Box(Modifier.fillMaxWidth()) {
                RouteChoice(
                    smartRouting = state.smartRoutingEnabled,
                    enabled = routeSelectionEnabled(state.isConnecting),
                ) { newChoice ->
                    pendingSmartRoutingChoice = newChoice
                    // Bumped on every pick, so choosing the same mode again still yields a new
                    // message index.
                    terminalMessageIndex += 1
                    onAction(MainAction.SetSmartRouting(newChoice))
                }
                ModeTerminalMessage(
                    pendingChoice = pendingSmartRoutingChoice,
                    messageIndex = terminalMessageIndex,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = (-112).dp),
                )
            }

            ConnectionButton(
                connecting = state.isConnecting,
                connected = connected,
                enabled = connectionButtonEnabled(current != null, state.isConnecting),
                accentColor = connectionAccent,
                onClick = { onAction(MainAction.ToggleService) },
            )

            // The selected server is excluded, so it appears only as the current one.
            val others = servers.rows.filter { it.guid != state.selectedGuid }
            ConnectionFooter(
                connected = connected,
                current = current,
                others = others,
                showServers = showServers,
                canSelect = !state.isRunning && !state.isConnecting,
                onToggleServers = { showServers = !showServers },
                onSelectServer = {
                    onAction(MainAction.SelectServer(it))
                    showServers = false
                },
                onConnectedClick = { onNavigate(MainDestination.Settings) },
            )
        }

        // Declared last in the Box so it draws over everything else until the delay clears
        // preBoot.
        AnimatedVisibility(
            visible = preBoot,
            enter = fadeIn(animationSpec = tween(160)),
            exit = fadeOut(animationSpec = tween(420)),
        ) {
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
