/*
 * Checks an action string, then hands it with the context to DirectHost.launch.
 */
package ru.pritaren.shiftdirect

import android.content.Context

object LauncherManager {
    fun command(context: Context, action: String) {
        // Any other action throws IllegalArgumentException before anything is launched.
        require(action == DirectVpnService.START || action == DirectVpnService.STOP || action == DirectVpnService.RETRY)
        DirectHost.launch(context, action)
    }
}
