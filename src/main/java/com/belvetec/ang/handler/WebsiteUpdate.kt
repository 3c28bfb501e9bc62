package com.belvetec.ang.handler

/**
 * 网站自更新信息数据类
 */
data class WebsiteUpdate(
    val versionName: String,     // 显示名称
    val versionCode: Int,        // 版本码
    val apkUrl: String,          // APK 完整下载 URL
    val sha256: String,          // APK SHA-256
    val sizeBytes: Long,         // 文件大小（字节）
    val releaseNotes: String,    // 更新日志
    val required: Boolean,       // 是否强制更新
    val hasUpdate: Boolean       // 是否有新版本
)
