/*
 * Draws a badge on a Canvas: an extruded rounded rectangle with a play triangle, centred on an
 * anchor point scaled from fixed source art. The phase decides whether a frame clock runs. The
 * clock drives a bob, lane waves, particles and a glare sweep. When the phase becomes Active, the
 * colours fade from grey-green to red. The clock ticks only while the lifecycle is at least
 * STARTED, the phase is Starting or Active, and animations are enabled; otherwise it stays at 0
 * and most motion stops. All shapes use a badge space 220 units wide, centred on the anchor.
 */
package ru.pritaren.shiftdirect

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlin.math.min
import kotlin.math.sin

/** Maps the anchor point and badge width of the 1672x941 source art onto a canvas of the given size. */
internal fun operatorAnchor(width: Float, height: Float): OperatorAnchor {
  // Throws IllegalArgumentException for zero, negative, NaN or infinite sizes; the Canvas checks
  // size before calling.
  require(width.isFinite() && height.isFinite() && width > 0f && height > 0f)

  val sourceWidth = 1672f
  val sourceHeight = 941f
  // The art is scaled to fit and centred. For a 1000x941 canvas: scale = min(0.598, 1.064) =
  // 0.598, art height 562.8, vertical margin 189.1, anchor (412.0, 386.1), badge width 108.0.
  val scale = min(width / sourceWidth, height / sourceHeight)
  val left = (width - sourceWidth * scale) / 2f + 688.864f * scale
  val top = (height - sourceHeight * scale) / 2f + 329.350f * scale

  return OperatorAnchor(left, top, 180.576f * scale)
}

@Composable
internal fun YouTubeScene(
  phase: Phase?,
  modifier: Modifier,
) {
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // A null phase counts as not transferring.
  val isTransferring = phase == Phase.Starting || phase == Phase.Active
  val transitions = animationsEnabled()
  // The Canvas lambda reads this state, so each clock tick causes a redraw.
  val clockSeconds = remember { mutableFloatStateOf(0f) }

  // Any key change restarts the effect, and the clock is reset to 0 before it checks whether to
  // run.
  LaunchedEffect(lifecycle, isTransferring, transitions) {
    clockSeconds.floatValue = 0f
    if (isTransferring && transitions) {
      // Below STARTED the loop is cancelled. On return to STARTED the block reruns with a new
      // origin, so the clock restarts at 0.
      lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // The first frame time becomes the origin, so the first clock value is 0.
        val origin = withFrameNanos { it }
        while (true) {
          withFrameNanos { frameTime ->
            // Seconds since the first frame, wrapped every 14 200 s: a whole number of particle
            // trips and sweeps, and within 0.002 rad of whole bob and lane-wave cycles, so no
            // motion jumps at the wrap.
            clockSeconds.floatValue = ((frameTime - origin) / 1_000_000_000f) % 14_200f
          }
        }
      }
    }
  }

  // With animations off, the 0 ms tween makes the colour jump straight to its target.
  val connection = animateFloatAsState(
    targetValue = if (phase == Phase.Active) 1f else 0f,
    animationSpec = tween(if (transitions) 800 else 0),
    label = "YouTube connection colour",
  )

  Canvas(modifier = modifier.clearAndSetSemantics {}) {
    // This guard keeps operatorAnchor's require from failing on an empty canvas.
    if (size.width <= 0f || size.height <= 0f) return@Canvas

    val anchor = operatorAnchor(size.width, size.height)
    // The bob is a sine value in -1..1. It stays 0 unless transferring with animations on, so the
    // badge then sits still and level.
    val bob = if (isTransferring && transitions) sin(clockSeconds.floatValue * 1.55f) else 0f

    // Translate to the anchor, then scale so 220 units equal the badge width, then tilt by up to
    // 1.1 degrees. The bob shifts the badge by up to 1.2% of its width: about 1.3 px for a 108 px
    // badge.
    withTransform({
      translate(
        left = anchor.centerX,
        top = anchor.centerY + bob * anchor.badgeWidth * 0.012f,
      )
      scale(
        scaleX = anchor.badgeWidth / 220f,
        scaleY = anchor.badgeWidth / 220f,
        pivot = Offset.Zero,
      )
      rotate(degrees = 1.1f * bob, pivot = Offset.Zero)
    }) {
      // Ground shadow under the badge, spanning x -122..122 and y 68..119.
      drawOval(
        brush = Brush.radialGradient(
          colors = listOf(
            Color.Black.copy(alpha = 0.60f),
            Color.Transparent,
          ),
          center = Offset(0f, 91f),
          radius = 118f,
        ),
        topLeft = Offset(-122f, 68f),
        size = Size(244f, 51f),
      )

      // The glow alpha runs from 0.01 (idle, bob -1) to 0.18 (connected, bob 1).
      val lightColor = lerp(Color(0xFFCFD9D3), Color(0xFFFF3044), connection.value)
      drawCircle(
        brush = Brush.radialGradient(
          colors = listOf(
            lightColor.copy(alpha = 0.035f + connection.value * 0.12f + bob * 0.025f),
            Color.Transparent,
          ),
          center = Offset(0f, 15f),
          radius = 164f,
        ),
        radius = 164f,
        center = Offset(0f, 15f),
      )

      if (isTransferring) {
        val green = Color(0xFFA3F98B)
        // Boost is 0.55 for a still Starting badge and rises to 0.88 when Active at the top of the
        // bob.
        val boost = 0.55f + connection.value * 0.25f + bob * 0.08f
        val mouth = Offset(-100f, 165f)

        drawCircle(
          brush = Brush.radialGradient(
            colors = listOf(green.copy(alpha = boost * 0.18f), Color.Transparent),
            center = mouth,
            radius = 58f,
          ),
          radius = 58f,
          center = mouth,
        )

        for (lane in 0 until 3) {
          // Each lane's wave is offset by 1 rad, so the three lanes sway out of step by up to ±5
          // units.
          val wave = if (transitions) sin(clockSeconds.floatValue * 1.3f + lane) * 5f else 0f
          val lanePath = Path().apply {
            moveTo(mouth.x, mouth.y)
            // Every lane runs from the mouth to (-12, 62), inside the badge's lower half. Each
            // later lane's second control point sits 9 units higher.
            cubicTo(-92f + wave, 110f, -30f, 112f - lane * 9f, -12f, 62f)
          }
          drawPath(lanePath, green.copy(alpha = boost * 0.045f), style = Stroke(width = 7f))
          // The core stroke alpha falls by lane: 0.28, 0.22, 0.16 times boost.
          drawPath(lanePath, green.copy(alpha = boost * (0.28f - lane * 0.06f)), style = Stroke(width = 1.1f))
        }

        for (particle in 0 until 12) {
          val travelPhase = if (transitions) clockSeconds.floatValue * 0.23f else 0f
          // The 12 particles are spaced 1/12 apart and each trip takes 1/0.23 ≈ 4.35 s. At clock
          // 0, particle 6 has progress 0.5 and y = 165 - 51.5 = 113.5. With animations off, they
          // stay at these fixed spots.
          val progress = (travelPhase + particle / 12f) % 1f
          // Lift is 0 at both ends of the trip and 1 midway, so particles fade in and out.
          val lift = sin(progress * Math.PI).toFloat()
          val dot = Offset(
            x = -100f + progress * 88f + sin(progress * 9f + particle) * 7f,
            y = 165f - progress * 103f,
          )
          drawCircle(
            color = green.copy(alpha = boost * lift * 0.09f),
            radius = 5f,
            center = dot,
          )
          drawCircle(
            color = Color(0xFFE4FFD9).copy(alpha = boost * lift * 0.75f),
            radius = 1.25f,
            center = dot,
          )
        }
      }

      // Fourteen copies, each shifted (0.36, 0.86) further, give the badge depth. They are drawn
      // from the deepest copy so nearer ones cover it.
      for (layer in 14 downTo 1) {
        drawRoundRect(
          brush = Brush.linearGradient(
            colors = listOf(
              lerp(Color(0xFF52605B), Color(0xFF9F0929), connection.value),
              lerp(Color(0xFF101713), Color(0xFF34000C), connection.value),
            ),
            start = Offset(-110f, -60f),
            end = Offset(110f, 88f),
          ),
          topLeft = Offset(-110f + layer * 0.36f, -72f + layer * 0.86f),
          size = Size(220f, 144f),
          cornerRadius = CornerRadius(39f),
        )
      }

      // The top face uses the same 220x144 size and 39 radius as the layers, at zero shift.
      val roundedFrame = Path().apply {
        addRoundRect(RoundRect(Rect(-110f, -72f, 110f, 72f), CornerRadius(39f)))
      }

      drawPath(
        path = roundedFrame,
        brush = Brush.linearGradient(
          colors = listOf(
            lerp(Color(0xFFD1D7D4), Color(0xFFFF776A), connection.value),
            lerp(Color(0xFF7B8680), Color(0xFFFF0735), connection.value),
            lerp(Color(0xFF35423A), Color(0xFF9B001F), connection.value),
          ),
          start = Offset(-82f, -82f),
          end = Offset(96f, 86f),
        ),
      )

      // A thin rim of 1.5 units, bright at the top-left.
      drawPath(
        path = roundedFrame,
        brush = Brush.linearGradient(
          colors = listOf(
            Color.White.copy(alpha = 0.80f),
            Color.White.copy(alpha = 0.05f),
            lerp(Color(0xFF9BA9A0), Color(0xFFFF788B), connection.value),
          ),
          start = Offset(-90f, -90f),
          end = Offset(102f, 88f),
        ),
        style = Stroke(width = 1.5f),
      )

      // The clip keeps the highlight and the sweep inside the face.
      clipPath(roundedFrame) {
        drawOval(
          brush = Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.27f), Color.Transparent),
            startY = -82f,
            endY = 12f,
          ),
          topLeft = Offset(-139f, -117f),
          size = Size(290f, 139f),
        )

        if (isTransferring && transitions) {
          // 14 200 is a multiple of 4, so the sweep keeps a steady 4 s cycle across the clock wrap.
          val sweepClock = clockSeconds.floatValue % 4f
          // The offset runs from -300 to 300 every 4 s, so the band starts and ends outside the
          // ±110 face. At clock 2 s the offset is 0.
          val sweepOffset = sweepClock / 4f * 600f - 300f
          val sweep = Path().apply {
            moveTo(-45f + sweepOffset, -110f)
            lineTo(8f + sweepOffset, -110f)
            lineTo(95f + sweepOffset, 110f)
            lineTo(42f + sweepOffset, 110f)
            close()
          }
          drawPath(
            path = sweep,
            brush = Brush.horizontalGradient(
              listOf(Color.Transparent, Color.White.copy(alpha = 0.20f), Color.Transparent),
              startX = -45f + sweepOffset,
              endX = 95f + sweepOffset,
            ),
          )
        }
      }

      // The shadow triangle sits slightly down and to the right of the button below.
      val buttonShadow = Path().apply {
        moveTo(-24f, -34f)
        lineTo(-24f, 40f)
        lineTo(43f, 3f)
        close()
      }
      drawPath(buttonShadow, Color.Black.copy(alpha = 0.22f))

      // The play button is drawn last, on top of the face, shadow and sweep.
      val button = Path().apply {
        moveTo(-25f, -38f)
        lineTo(-25f, 36f)
        lineTo(42f, -1f)
        close()
      }
      drawPath(
        path = button,
        brush = Brush.linearGradient(
          colors = listOf(Color.White, Color(0xFFD9E1DC)),
          start = Offset(-25f, -38f),
          end = Offset(42f, 36f),
        ),
      )
    }
  }
}
