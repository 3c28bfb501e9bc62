package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import java.util.Locale

internal val MatrixBlack = Color(0xFF020705)

internal val MatrixBlue = Color(0xFF35A7FF)

private val MatrixRed = Color(0xFFFF334F)

private val MatrixWhite = Color(0xFFF2F7F3)

private val TerminalFont = FontFamily.Monospace

@Composable
private fun RouteChoice(
    smartRoutingEnabled: Boolean,
    enabled: Boolean,
    onModeChanged: (Boolean) -> Unit
) {
    // Both choices take weight 1f, so they split the row width equally after the 12.dp gap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Selection comes from one flag, so exactly one choice is always marked. Tapping the
        // choice that is already selected still calls onModeChanged with the same value.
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
    // Remembered so the same interaction source is kept across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(22.dp)

    Surface(
        modifier = modifier
            .height(160.dp)
            .semantics {
                // Together with Role.RadioButton below, this lets accessibility services announce
                // the choice as a selected or unselected radio option.
                this.selected = selected
                stateDescription = label
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.RadioButton
            ) {
                // Haptic feedback is the only touch response because the ripple is turned off with
                // indication = null. When enabled is false the click is ignored and no vibration
                // fires.
                haptic.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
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
            Capsule(capsuleDrawable, selected, accent)
            // Uppercasing follows the device locale's casing rules. Two lines let longer labels
            // wrap.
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
