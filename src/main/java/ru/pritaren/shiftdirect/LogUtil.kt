/*
 * Logs failures at error level under one fixed tag, with mode, component and operation in the
 * message.
 */
package ru.pritaren.shiftdirect

import android.util.Log

object LogUtil {
    fun failure(operation: String, error: Throwable, component: String = "direct-service") {
        Log.e("ShiftDirect", "mode=local-tv component=$component operation=$operation", error)
    }
}
