package ru.pritaren.shiftdirect

import android.content.Context

object LauncherManager {
    fun command(context: Context, action: String) {
        // Only these three actions are accepted; anything else throws IllegalArgumentException.
        require(action == "ru.pritaren.shiftdirect.START" || action == "ru.pritaren.shiftdirect.STOP" || action == "ru.pritaren.shiftdirect.RETRY")
        DirectHost.launch(context, action)
    }
}
