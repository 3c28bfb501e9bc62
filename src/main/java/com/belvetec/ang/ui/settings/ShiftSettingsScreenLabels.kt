/*
 * Holds top-level composable lambdas that each render one localized Text or Icon from Android
 * resources, for settings screen slot parameters. Lambdas with a RowScope receiver match Material
 * button content slots; plain ones fit slots without that receiver. Each val creates one shared
 * lambda instance, while the string is looked up on every composition, so it follows the current
 * configuration.
 */
package com.belvetec.ang.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

/**
 * Stateless content lambdas (button labels, texts and icons) used by `ShiftSettingsScreen`.
 */
internal val shiftTvPairButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.shift_tv_pair_button)) }

internal val shiftAccessLinkButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.shift_access_link)) }

/**
 * Uses the same string as shiftAccessLinkButton but lacks the RowScope receiver, so it fits slots
 * that are not button content.
 */
internal val shiftAccessLinkText: @Composable () -> Unit =
    { Text(stringResource(R.string.shift_access_link)) }

/**
 * The icon shows no text, so accessibility services read its contentDescription.
 */
internal val shiftAccessClearIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close_24dp),
        contentDescription = stringResource(R.string.shift_access_clear),
    )
}

internal val shiftAccessApplyButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.shift_access_apply)) }

internal val shiftAccessScanQrButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.shift_access_scan_qr)) }

internal val shiftRulesLinkText: @Composable () -> Unit =
    { Text(stringResource(R.string.shift_rules_link)) }

internal val shiftRulesUpdateButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.shift_rules_update)) }

internal val shiftRulesChooseFileButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.shift_rules_choose_file)) }

internal val shiftAppsChooseButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.shift_apps_choose)) }

internal val shiftCheckForUpdateButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.update_check_for_update)) }

internal val shiftExpertOpenButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.shift_expert_open)) }
