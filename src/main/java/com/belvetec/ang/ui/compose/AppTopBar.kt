/*
 * Draws a Material 3 top app bar with a back button and a title, stacked in a column with an
 * optional full-width progress line below.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

/** The screens' top bar: a back button, the title, and a progress line under it while busy. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String, onBackClick: () -> Unit, progressVisible: Boolean = false) {
    // The column puts the progress line under the bar rather than over the content.
    Column {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = {
                IconButton(onClick = onBackClick) {
                    // The description comes from resources so screen readers announce the back
                    // action.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.app_back))
                }
            },
        )
        // Indeterminate, since no progress value is passed.
        if (progressVisible) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
