package com.example.data.repository

import android.content.Context
import com.example.data.local.SecurePrefs
import com.example.data.remote.AdmsApiService
import com.example.data.remote.serverUrl
import com.example.model.ScanHistoryEntry

/**
 * Read-only fetch of the employee's own scan history over in-app HTTP.
 * Needs the stored registration secret; if never registered, surfaces a friendly error.
 */
class ScanHistoryRepository(context: Context) {

    private val prefs = SecurePrefs(context.applicationContext)
    private val api = AdmsApiService(serverUrl("https://adms.example"))

    suspend fun fetch(fromYmd: String, toYmd: String): List<ScanHistoryEntry> {
        val secret = prefs.deviceSecret
        // A blank secret counts as unregistered. Unlike the push calls, this throws instead of
        // returning empty.
        if (secret.isNullOrBlank()) {
            throw AdmsApiService.ApiException("Sesi tidak ditemukan. Keluar lalu masuk kembali.")
        }
        // Network errors propagate to the caller and are not caught.
        return api.scans(secret, fromYmd, toYmd)
    }
}
