/*
 * Draws the full-screen control panel for a direct-connection service, and an update dialog. It
 * reads an optional DirectState and a TestUpdateState and reports every press through the callback
 * lambdas. The screen keeps no session state of its own beyond focus flags and whether the dialog
 * is open. Layers are stacked in a Box in this order: background art, the animated Rain canvas,
 * YouTubeScene, the two-column panel, then the retry and update buttons pinned to corners.
 * Explicit focus links let a remote's D-pad move only between the start button, the retry button
 * and the update button.
 */
package ru.pritaren.shiftdirect

import android.animation.ValueAnimator
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.AsyncImage
import kotlin.math.roundToLong

@Composable
fun DirectScreen(
    state: DirectState?,
    update: TestUpdateState,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
    onToggle: () -> Unit,
) {
    val green = Color(0xFFA3F98B)
    val ivory = Color(0xFFEEF7F0)
    val shape = RoundedCornerShape(16.dp)
    // The font family is remembered so the three Manrope weights are built once, not on every
    // recomposition.
    val font = remember {
        FontFamily(
            Font(R.font.manrope_regular),
            Font(R.font.manrope_semibold, FontWeight.SemiBold),
            Font(R.font.manrope_bold, FontWeight.Bold),
        )
    }
    // Only four roles are overridden; every other colour role keeps the darkColorScheme defaults.
    val scheme = darkColorScheme(
        primary = green,
        onPrimary = Color(0xFF081506),
        surface = Color(0xFF0C160F),
        onSurface = ivory,
    )
    // One requester per focusable button, so focusProperties can name exact up/down targets. The
    // matching booleans restyle each button while it holds focus.
    val startFocus = remember { FocusRequester() }
    val retryFocus = remember { FocusRequester() }
    val updateFocus = remember { FocusRequester() }
    var tileFocused by remember { mutableStateOf(false) }
    var retryFocused by remember { mutableStateOf(false) }
    var updateFocused by remember { mutableStateOf(false) }
    var showUpdates by remember { mutableStateOf(false) }
    // The key is the null check, not the state itself, so this runs when the first state arrives
    // and again only if state becomes null and then returns. Each time it moves focus to the start
    // button.
    LaunchedEffect(state != null) { if (state != null) startFocus.requestFocus() }
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography(
            headlineSmall = TextStyle(fontFamily = font, fontSize = 24.sp),
            titleLarge = TextStyle(fontFamily = font, fontSize = 25.sp),
            bodyLarge = TextStyle(fontFamily = font, fontSize = 18.sp),
            bodyMedium = TextStyle(fontFamily = font, fontSize = 15.sp, lineHeight = 22.sp),
            labelLarge = TextStyle(fontFamily = font, fontSize = 15.sp),
        )
    ) {
        // Children are drawn in order, so later siblings paint over earlier ones and the corner
        // buttons sit above the panel.
        Box(Modifier.fillMaxSize().background(Color(0xFF030805))) {
            AsyncImage(R.drawable.shift_cat_stage, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            // The rain runs at full speed while starting or active and at a slow drift otherwise,
            // including while state is null.
            Rain(state?.phase == Phase.Active || state?.phase == Phase.Starting, Modifier.fillMaxSize())
            YouTubeScene(state?.phase, Modifier.fillMaxSize())
            Row(
                Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(36.dp),
                horizontalArrangement = Arrangement.spacedBy(40.dp),
            ) {
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AsyncImage(R.drawable.shift_cat_eyes, null, Modifier.width(62.dp).height(32.dp))
                        Spacer(Modifier.width(12.dp))
                        Text(
                            stringResource(R.string.shift_local_brand),
                            color = ivory,
                            fontSize = 27.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = font,
                        )
                    }
                }

                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(Color(0xEB030805), shape)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Only the Active phase switches the headline to its ready text; a null state
                    // and every other phase use the default headline.
                    Text(
                        stringResource(
                            if (state?.phase == Phase.Active) R.string.shift_local_youtube_ready
                            else R.string.shift_local_youtube,
                        ),
                        color = ivory,
                        fontSize = 29.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = font,
                    )
                    Spacer(Modifier.height(24.dp))
                    val phase = state?.phase
                    // The fixed 100dp height reserves room for the status line, so the traffic
                    // line and button keep their places even when no status text is shown, as in
                    // Idle.
                    Box(Modifier.fillMaxWidth().height(100.dp), contentAlignment = Alignment.CenterStart) {
                        // Maps the phase to a status string. A null phase means state has not
                        // loaded yet, and Idle deliberately shows nothing.
                        val status = when (phase) {
                            null -> R.string.shift_local_loading
                            Phase.Starting -> R.string.shift_local_starting
                            Phase.Stopping -> R.string.shift_local_stopping
                            Phase.MissingYouTube -> R.string.shift_local_missing
                            Phase.Error -> R.string.shift_local_error
                            Phase.NoStrategy -> R.string.shift_local_access_unavailable
                            Phase.Idle -> null
                            // Phase is read from state, so a non-null Active phase means state is
                            // non-null here. Only in this phase does the Access sub-state pick the
                            // text.
                            Phase.Active -> when (state!!.access) {
                                Access.Checking -> R.string.shift_local_access_checking
                                Access.Responding -> R.string.shift_local_access_responding
                                Access.Unavailable -> R.string.shift_local_access_unavailable
                            }
                        }
                        // Problem cases use the warm colour: the error, no-strategy and
                        // missing-YouTube phases, or any state whose access is Unavailable.
                        // Everything else is drawn green.
                        if (status != null) Text(stringResource(status),
                            color = if (phase == Phase.Error || phase == Phase.NoStrategy || phase == Phase.MissingYouTube || state?.access == Access.Unavailable) Color(0xFFF0C48A) else green,
                            fontSize = 16.sp,
                            fontFamily = font,
                            lineHeight = 23.sp,
                        )
                    }
                    // The fixed height keeps the layout steady before state exists, when this line
                    // is empty.
                    Box(Modifier.fillMaxWidth().height(42.dp), contentAlignment = Alignment.CenterStart) {
                        if (state != null) {
                            // Each counter is divided by 1024 and rounded to the nearest whole
                            // number before formatting. For example, 1536 becomes 1.5, which
                            // rounds to 2, and 511 becomes about 0.5, which rounds to 0.
                            Text(stringResource(R.string.shift_local_traffic, (state.received / 1024.0).roundToLong().toString(), (state.sent / 1024.0).roundToLong().toString()), color = green, fontSize = 17.sp, fontFamily = font)
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // The active flag decides whether pressing down can reach the retry button,
                    // which exists only in this phase.
                    val active = state?.phase == Phase.Active
                    // This is the main toggle. It is disabled until state loads and while
                    // stopping, so a second press cannot land mid-stop. Its label reads cancel
                    // while starting, stop while active, and start in every other phase.
                    Button(
                        onClick = onToggle,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(58.dp)
                            .onFocusChanged { tileFocused = it.isFocused }
                            .focusRequester(startFocus)
                            .focusProperties {
                                // Up leads to the update button only when that button is composed.
                                // Otherwise the move is cancelled rather than left to the default
                                // focus search.
                                up = if (DirectHost.identity.allowUpdates) updateFocus else FocusRequester.Cancel
                                down = if (active) retryFocus else FocusRequester.Cancel
                                left = FocusRequester.Cancel
                                right = FocusRequester.Cancel
                            },
                        enabled = state != null && phase != Phase.Stopping,
                        shape = shape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (tileFocused) Color(0xFF234431) else Color(0xFF102219),
                            contentColor = if (tileFocused) green else ivory,
                        ),
                        border = BorderStroke(3.dp, if (tileFocused) ivory else Color(0xFF365D43))
                    ) {
                        Text(
                            stringResource(
                                when (phase) {
                                    Phase.Starting -> R.string.shift_local_cancel_start
                                    Phase.Active -> R.string.shift_local_stop
                                    else -> R.string.shift_local_start
                                }
                            ),
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = font,
                        )
                    }
                }
            }

            if (state?.phase == Phase.Active) {
                // Focus goes to the start button before onRetry runs, so focus still has a target
                // if the retry call changes the phase and this button leaves composition.
                OutlinedButton(
                    onClick = { startFocus.requestFocus(); onRetry() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(horizontal = 60.dp, vertical = 26.dp)
                        .height(44.dp)
                        .onFocusChanged { retryFocused = it.isFocused }
                        .focusRequester(retryFocus)
                        .focusProperties {
                            // Only up is allowed, back to the start button; every other direction
                            // is cancelled so focus cannot escape to the background layers.
                            up = startFocus
                            down = FocusRequester.Cancel
                            left = FocusRequester.Cancel
                            right = FocusRequester.Cancel
                        },
                    shape = shape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (retryFocused) Color(0xFF234431) else Color(0xFF0C160F),
                        contentColor = if (retryFocused) green else ivory,
                    ),
                    border = BorderStroke(2.dp, if (retryFocused) ivory else Color(0xFF52604F))
                ) {
                    Text(stringResource(R.string.shift_local_retry_variant), fontSize = 14.sp, fontFamily = font)
                }
            }

            if (DirectHost.identity.allowUpdates) {
                // The update button uses three styles, and focus takes priority: when focused it
                // gets the focus colours. Otherwise an Available update gives it a green
                // highlight, and any other phase leaves it muted.
                OutlinedButton(
                    onClick = { showUpdates = true },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(36.dp)
                        .height(44.dp)
                        .onFocusChanged { updateFocused = it.isFocused }
                        .focusRequester(updateFocus)
                        .focusProperties {
                            down = startFocus
                            up = FocusRequester.Cancel
                            left = FocusRequester.Cancel
                            right = FocusRequester.Cancel
                        },
                    shape = shape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (updateFocused) Color(0xFF234431)
                        else if (update.phase == UpdatePhase.Available) Color(0xFF173320)
                        else Color(0xFF0C160F),
                        contentColor = if (!updateFocused && update.phase != UpdatePhase.Available) ivory else green,
                    ),
                    border = BorderStroke(
                        2.dp,
                        if (updateFocused) ivory
                        else if (update.phase == UpdatePhase.Available) green
                        else Color(0xFF52604F)
                    )
                ) {
                    Text(
                        stringResource(
                            if (update.phase == UpdatePhase.Available) R.string.shift_local_update_new
                            else R.string.shift_local_updates,
                            DirectHost.identity.versionName,
                        ),
                        fontSize = 14.sp,
                        fontFamily = font,
                    )
                }
            }
            // The dialog is controlled only by the local showUpdates flag. Both dismissal and the
            // close action set it back to false.
            if (showUpdates) {
                AlertDialog(
                    onDismissRequest = { showUpdates = false },
                    title = { Text("Версия") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(stringResource(R.string.shift_local_update_installed, DirectHost.identity.versionName))
                            // Every phase string gets the same two format arguments: the release
                            // version, or an empty string when there is no release, and the
                            // percent. Java-style formatting ignores arguments a given string does
                            // not reference.
                            Text(
                                stringResource(
                                    when (update.phase) {
                                        UpdatePhase.Available -> R.string.shift_local_update_available
                                        UpdatePhase.Ready -> R.string.shift_local_update_ready
                                        UpdatePhase.Idle -> R.string.shift_local_update_hint
                                        UpdatePhase.Checking -> R.string.shift_local_update_checking
                                        UpdatePhase.Current -> R.string.shift_local_update_current
                                        UpdatePhase.Downloading -> R.string.shift_local_update_downloading
                                        UpdatePhase.Error -> R.string.shift_local_update_error
                                    },
                                    update.release?.versionName ?: "",
                                    update.percent,
                                )
                            )
                            Text(stringResource(R.string.shift_local_update_android_notice), fontSize = 13.sp)
                        }
                    },
                    confirmButton = {
                        TvDialogAction(
                            enabled = update.phase != UpdatePhase.Checking && update.phase != UpdatePhase.Downloading,
                            onClick = {
                                when (update.phase) {
                                    // The confirm action follows the update flow: Available starts
                                    // the download and Ready installs. Idle, Current and Error all
                                    // fall back to a new check. The button is disabled during
                                    // Checking and Downloading, so no second request can start
                                    // then.
                                    UpdatePhase.Available -> onDownload()
                                    UpdatePhase.Ready -> onInstall()
                                    else -> onCheck()
                                }
                            }
                        ) {
                            Text(
                                stringResource(
                                    when (update.phase) {
                                        UpdatePhase.Available -> R.string.shift_local_update_download
                                        UpdatePhase.Ready -> R.string.shift_local_update_install
                                        else -> R.string.shift_local_update_check
                                    }
                                )
                            )
                        }
                    },
                    dismissButton = { TvDialogAction(onClick = { showUpdates = false }, content = { Text("Закрыть") }) },
                    containerColor = Color(0xFF0C160F),
                    titleContentColor = ivory,
                    textContentColor = ivory,
                )
            }
        }
    }
}

/**
 * A dialog text button that tracks its own focus and draws a white border and filled background
 * while focused. This makes the selected action visible when the dialog is driven by D-pad instead
 * of touch.
 */
@Composable
private fun TvDialogAction(enabled: Boolean = true, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    var focused by remember { mutableStateOf(false) }
    TextButton(
        onClick = onClick,
        modifier = Modifier.onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        border = BorderStroke(2.dp, if (focused) Color.White else Color.Transparent),
        colors = ButtonDefaults.textButtonColors(
            containerColor = if (focused) Color(0xFF234431) else Color.Transparent,
            contentColor = MaterialTheme.colorScheme.primary,
        ),
        content = content,
    )
}

@Composable
private fun Rain(moving: Boolean, modifier: Modifier) {
    // The Lifecycle itself is the key, so the animation loop restarts if a different owner is
    // supplied.
    val owner = LocalLifecycleOwner.current.lifecycle
    val clock = remember { mutableFloatStateOf(0f) }
    // Restarting on a change of moving updates the speed factor captured by the loop. The clock is
    // remembered outside the effect, so the rain keeps its position instead of jumping back to
    // zero.
    LaunchedEffect(owner, moving) {
        // The loop runs only while the lifecycle is at least STARTED. It is cancelled when the
        // screen stops and launched again, with a fresh previous timestamp, when it starts, so
        // time spent stopped never advances the clock.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // When animations are off the clock stays where it is, and the canvas keeps drawing a
            // still frame.
            if (!animationsEnabled()) return@repeatOnLifecycle
            // Zero marks "no frame seen yet". The first frame only records its timestamp, which
            // stops the clock from jumping by the full frame-clock time.
            var previous = 0L
            while (true) withFrameNanos { time ->
                if (previous != 0L) clock.floatValue += ((time - previous) / 16_000_000.0f * (if (moving) 1f else 0.08f))
                previous = time
            }
        }
    }
    // The Paint is remembered because drawing runs every frame, and a new object per frame would
    // only add allocation. Its colour is reset per glyph before each draw.
    val paint = remember {
        Paint().apply {
            typeface = Typeface.MONOSPACE
            textSize = 14f
        }
    }
    // The clock is read only inside the draw lambda, so each frame triggers only a redraw, not a
    // recomposition of the caller.
    Canvas(modifier) {
        val chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZアイウエオカキクケコ"
        // The screen is split into 46 evenly spaced columns of 13 glyphs each. Column x is column
        // times width divided by 46.
        repeat(46) { column ->
            repeat(13) { row ->
                val y = ((clock.floatValue * (1f + column % 4 * 0.2f) + column * 61 - row * 21) % (size.height + 300f)
                    + size.height + 300f) % (size.height + 300f) - 150f
                // Fractions 0.12 to 0.4 cover columns 6 through 18. The return below leaves only
                // the inner repeat, so just this one glyph is skipped.
                val fraction = column / 46f
                // No glyphs inside this rectangle of the screen
                if (fraction in 0.12f..0.4f && y in size.height * 0.1f..size.height * 0.88f) return@repeat
                // Row 0 is the brightest glyph of each column, at alpha 85 against 40 for the
                // rest, and all glyphs share one green tint.
                paint.color = android.graphics.Color.argb(if (row == 0) 85 else 40, 80, 235, 140)
                // The glyph index mixes column and row and advances once every 25 clock units.
                // That is about every 400 ms at full speed, so characters change more slowly than
                // they fall. The final modulus keeps the index inside the 46-character string.
                drawContext.canvas.nativeCanvas.drawText(chars[(column * 11 + row * 7 + clock.floatValue.toInt() / 25) % chars.length].toString(), column * size.width / 46f, y, paint)
            }
        }
    }
}

/**
 * Returns false on releases before API 26, where ValueAnimator.areAnimatorsEnabled does not exist,
 * and false when the system animator duration scale is zero.
 */
fun animationsEnabled(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ValueAnimator.areAnimatorsEnabled()
