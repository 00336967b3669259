/*
 * Fetches the latest release metadata over HTTP on the IO dispatcher and turns the JSON reply into
 * an AppUpdateInfo. The endpoint address goes through serverUrl first. A blank address, an empty
 * body, "ok" not true, a missing version code or APK URL, and any exception all give null rather
 * than throwing.
 */
package com.example.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Mengambil metadata rilis terbaru dari endpoint update untuk pemeriksaan update.
 * Mengembalikan null bila respons kosong, tidak valid, atau terjadi error.
 */
class UpdateService {

    /**
     * One client per service instance; the timeouts cap a connect at 10 s and a read at 12 s, so
     * an update check cannot hang indefinitely.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    suspend fun fetchLatest(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val url = serverUrl("https://app.example/absen/version.php")
        // A blank address skips the check entirely, with no request sent.
        if (url.isBlank()) return@withContext null
        val request = Request.Builder().url(url).get().build()
        try {
            // use closes the response even when a return@use null exits early.
            client.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (raw.isBlank()) return@use null
                val obj = JSONObject(raw)
                if (!obj.optBoolean("ok", false)) return@use null

                // A missing or non-numeric code falls back to 0, which the check below rejects, so
                // a reply without latestVersionCode yields null.
                val code = obj.optInt("latestVersionCode", 0)
                val apkUrl = obj.optString("apkUrl").trim()
                if (code <= 0 || apkUrl.isBlank()) return@use null

                AppUpdateInfo(
                    latestVersionCode = code,
                    latestVersionName = obj.optString("latestVersionName"),
                    apkUrl = apkUrl,
                    sha256 = obj.optString("sha256").trim(),
                    changelog = obj.optString("changelog"),
                    minSupportedVersionCode = obj.optInt("minSupportedVersionCode", 0),
                    mandatory = obj.optBoolean("mandatory", false),
                )
            }
        } catch (e: Exception) {
            // Network, HTTP and JSON parse errors all end here, so callers cannot tell a failure
            // from "no update info".
            null
        }
    }
}
