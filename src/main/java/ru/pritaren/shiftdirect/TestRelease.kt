/*
 * Immutable record of one release: version code and name, application id, APK URL, size in bytes
 * and hash string.
 */
package ru.pritaren.shiftdirect

data class TestRelease(
    val versionCode: Int,
    val versionName: String,
    val applicationId: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
)
