/*
 * Thin wrappers that pass error and warning messages to Android's Log under the caller's tag.
 */
package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }
}
