package com.example.data.repository

import android.content.Context
import android.os.Build
import com.example.data.local.SecurePrefs
import com.example.data.remote.AdmsApiService
import com.example.data.remote.serverUrl
import com.example.model.HrMessage
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Thin facade over the ADMS push-notification REST API + the persisted registration.
 */
class PushRepository(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = SecurePrefs(appContext)
    private val api = AdmsApiService(serverUrl("https://adms.example"))

    val isRegistered: Boolean get() = prefs.isRegistered()
    fun registeredNik(): String? = prefs.nik
    fun registeredNama(): String? = prefs.nama

    /**
     * Verify ([nik],[dob],[phoneLast],[enrollCode]) and register this device's FCM
     * token against the ADMS server. On success, persists the registration and
     * returns the employee's name (or the NIK if the server sent none).
     */
    suspend fun register(
        nik: String,
        dob: String,
        phoneLast: String,
        enrollCode: String,
    ): String {
        // 1) Server-side credential verification.
        val ticket = api.verify(nik, dob, phoneLast, enrollCode)

        // 2) FCM token for this device.
        val fcmToken = currentFcmToken()

        // 3) Register the token with the ADMS server.
        val (deviceSecret, serverNama) = api.registerToken(ticket, fcmToken, deviceLabel())

        // 4) Persist the registration securely.
        val nama = serverNama.ifBlank { nik }
        // Saved only after verify, token fetch and server registration all succeed, so any failure
        // leaves the stored state and isRegistered unchanged.
        prefs.saveRegistration(deviceSecret, nik, nama, fcmToken)
        return nama
    }

    /** Best-effort deregistration, then clear local state. */
    suspend fun unregister() {
        val secret = prefs.deviceSecret
        if (!secret.isNullOrBlank()) {
            try { api.unregister(secret) } catch (_: Exception) { /* local clear anyway */ }
        }
        // Runs even if the server call failed or was skipped, so the device always ends up
        // unregistered locally.
        prefs.clear()
    }

    /** Called from onNewToken — refresh the stored + server-side token. */
    suspend fun onTokenRefreshed(token: String) {
        val secret = prefs.deviceSecret ?: return  // not registered yet
        // Stored before the heartbeat, so a failed heartbeat still leaves the new token saved
        // locally.
        prefs.fcmToken = token
        try { api.heartbeat(secret, token) } catch (_: Exception) { /* best-effort */ }
    }

    /** Best-effort payroll-system label from the ADMS profile; falls back to the stored one. */
    suspend fun fetchSistemUpah(): String? {
        val secret = prefs.deviceSecret ?: return prefs.sistemUpah
        return try {
            val sistem = api.profile(secret)
            // Only a non-null profile value replaces the cached label. Null keeps the previous
            // one.
            if (sistem != null) prefs.sistemUpah = sistem
            sistem ?: prefs.sistemUpah
        } catch (_: Exception) {
            prefs.sistemUpah
        }
    }

    // ── HR messaging ──────────────────────────────────────────────────────────
    /** This device's message thread. Empty if not registered. Best-effort. */
    suspend fun fetchHrMessages(): List<HrMessage> {
        val secret = prefs.deviceSecret ?: return emptyList()
        return try {
            api.messages(secret)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Mark this employee's messages read (only [ids] if given). Best-effort. */
    suspend fun markMessagesRead(ids: List<Int>? = null) {
        val secret = prefs.deviceSecret ?: return
        try {
            api.markMessagesRead(secret, ids)
        } catch (_: Exception) {
            // best-effort
        }
    }

    private fun deviceLabel(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(64)

    /**
     * A token failure is rethrown here, which aborts register before anything is persisted.
     */
    private suspend fun currentFcmToken(): String = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { cont.resume(it) }
            .addOnFailureListener { cont.resumeWithException(it) }
    }
}
