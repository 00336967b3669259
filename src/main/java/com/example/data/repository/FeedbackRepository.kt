/*
 * Sends user feedback to the absen server through AdmsApiService, authenticated by the device
 * secret kept in SecurePrefs. submit checks that secret before any network call and returns the
 * Long result from the API.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.local.SecurePrefs
import com.example.data.remote.AdmsApiService
import com.example.data.remote.serverUrl

/**
 * Kirim masukan/saran/kritik ke server absen.
 * Memakai device_secret tersimpan.
 */
class FeedbackRepository(context: Context) {

    /**
     * The application context is kept, so the repository does not hold the caller's Context.
     */
    private val prefs = SecurePrefs(context.applicationContext)
    private val api = AdmsApiService(serverUrl("https://absen.app.example"))

    /**
     * Mengirim feedback ke server. Melempar
     * [AdmsApiService.ApiException] bila belum login (device_secret kosong).
     */
    suspend fun submit(
        category: String,
        subject: String,
        message: String,
        contact: String,
        anonymous: Boolean,
    ): Long {
        val secret = prefs.deviceSecret
        // A null or blank secret stops the call before the API, with a message telling the user to
        // log out and back in.
        if (secret.isNullOrBlank()) {
            throw AdmsApiService.ApiException("Sesi tidak ditemukan. Keluar lalu masuk kembali.")
        }
        return api.submitFeedback(secret, category, subject, message, contact, anonymous)
    }
}
