package com.belvetec.ang.ui.main

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import java.util.Locale

private val MatrixBlack = Color(0xFF020705)
private val MatrixGreen = Color(0xFF68FF7A)
private val MatrixWhite = Color(0xFFF2F7F3)
private val TerminalFont = FontFamily.Monospace

@Composable
fun MatrixRain(
    modifier: Modifier,
    intensity: Float,
    columnCount: Int = 26
) {
    val painter = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE }
    }
    val transition = rememberInfiniteTransition(label = "matrixRain")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4_600, easing = LinearEasing)),
        label = "matrixRainPhase"
    )

    // phase is read inside the lambda at draw time, so each animation frame only redraws and the
    // lambda is rebuilt just when its keys change.
    val draw: DrawScope.() -> Unit = remember(columnCount, intensity, painter) {
        {
            val glyphs = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜ"
            val cell = 17.dp.toPx()
            repeat(columnCount) { column ->
                val x = size.width * (0.45f + column) / columnCount
                // (column * 7) % 13 gives 10..22 cells; column 2 gets 10 + 14 % 13 = 11.
                val length = 10 + column * 7 % 13
                // Ranges 0.56..1.16; column 1 gets 0.56 + 2 * 0.075 = 0.71.
                val speed = 0.56f + (column * 11 % 9) * 0.075f
                // head sweeps 0..1 of (height + length * cell), so the whole trail leaves the
                // bottom before wrapping; the column * 0.137 offset staggers the columns.
                val head = ((phase * speed) + column * 0.137f) % 1f * (size.height + length * cell)
                // Each column is a falling trail; its first cell is the bright, glowing head.
                repeat(length) { index ->
                    val y = head - index * cell
                    // Off-screen cells skip to the next index. Cells still within one cell of
                    // either edge are drawn so glyphs slide in and out.
                    if (y < -cell || y > size.height + cell) return@repeat
                    val cellIsHead = index == 0
                    // The tail fades quadratically with a 0.72..1.00 jitter. Index 5 of 10 gives
                    // 0.52 * 0.25 = 0.13 before jitter.
                    val alpha = if (cellIsHead) 0.98f else
                        0.52f * (1f - index / length.toFloat()).let { it * it } *
                            (0.72f + ((column * 17 + index * 13) % 29) / 100f)
                    val alphaScale = alpha * intensity
                    // The glyph advances 54 steps per 4.6 s cycle, and the modulo keeps the index
                    // inside glyphs.
                    val randomGlyph = (column * 19 + index * 7 + (phase * 54f).toInt()) % glyphs.length
                    painter.color = if (cellIsHead) MatrixWhite.copy(alpha = alphaScale).toArgb() else
                        MatrixGreen.copy(alpha = alphaScale).toArgb()
                    painter.textSize = (9 + column % 3).dp.toPx()
                    painter.typeface = if (cellIsHead) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) else
                        Typeface.MONOSPACE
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
            // Clears the glow if the last cell drawn was a head, so the reused painter does not
            // start the next frame with a shadow.
            painter.clearShadowLayer()
        }
    }
    Canvas(modifier, onDraw = draw)
}

@Composable
internal fun BootSequence() {
    val name = stringResource(R.string.app_name)
    val transition = rememberInfiniteTransition(label = "boot")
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
                // Screen readers hear the app name for the whole splash.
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
            // scan is read inside onDrawBehind, so the cached block stays valid and only the draw
            // step repeats.
            val progress: CacheDrawScope.() -> DrawResult = remember {
                {
                    onDrawBehind {
                        drawRect(MatrixGreen.copy(alpha = 0.14f))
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
