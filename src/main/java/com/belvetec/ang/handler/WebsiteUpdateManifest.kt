package com.belvetec.ang.handler

/**
 * The update manifest at UpdateCheckerManager.MANIFEST_URL, as JSON.
 */
data class WebsiteUpdateManifest(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0,
    val releaseNotes: String = "",
    val required: Boolean = false,
)
