package com.belvetec.ang.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.belvetec.ang.util.DevicePolicy

/** True on a television, where screens take their D-pad layout. */
@Composable
fun isTelevision(): Boolean = DevicePolicy.isTelevision(LocalContext.current)
