package ru.pritaren.shiftdirect

import android.content.Context

/**
 * isAllowed accepts every device by default; DirectHost.launch checks it.
 */
data class DirectIdentity(
    val applicationId: String,
    val versionCode: Int,
    val versionName: String,
    val manifestUrl: String,
    val apkPathPattern: String,
    val activityClassName: String = "ru.pritaren.shiftdirect.MainActivity",
    val allowUpdates: Boolean = true,
    val isAllowed: (Context) -> Boolean = { true },
)
