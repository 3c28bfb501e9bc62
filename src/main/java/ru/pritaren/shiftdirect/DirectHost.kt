package ru.pritaren.shiftdirect

import android.content.Context

/**
 * Process-wide configuration; identity and native throw IllegalStateException until install is
 * called.
 */
object DirectHost {
    private var installed: DirectIdentity? = null
    private var bridge: DirectNative? = null
    private var dispatch: ((Context, String) -> Unit)? = null

    val identity: DirectIdentity
        get() = checkNotNull(installed) { "Local host not configured" }

    val native: DirectNative
        get() = checkNotNull(bridge) { "Local JNI host not configured" }

    /**
     * Calling again replaces all three values.
     */
    fun install(identity: DirectIdentity, native: DirectNative, launch: (Context, String) -> Unit) {
        installed = identity
        bridge = native
        dispatch = launch
    }

    fun launch(context: Context, action: String) {
        // The device predicate is checked on every launch, before dispatch.
        check(identity.isAllowed(context)) { "Local mode is unavailable on this device" }
        checkNotNull(dispatch)(context, action)
    }
}
