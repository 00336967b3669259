package com.example.data.remote

/**
 * Informasi rilis aplikasi terbaru.
 */
data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val sha256: String,
    val changelog: String,
    val minSupportedVersionCode: Int,
    val mandatory: Boolean,
)
