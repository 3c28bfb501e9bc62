package com.belvetec.ang.util

import android.content.Context
import android.content.res.Configuration

object DevicePolicy {
    /** A television is the configuration's UI mode type, as the system sets it on a TV. */
    fun isTelevision(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
}
