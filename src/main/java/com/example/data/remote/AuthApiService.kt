/*
 * Sends account login and registration requests as JSON POSTs over OkHttp and turns each reply
 * into a Result. Both public methods switch to Dispatchers.IO, build a JSONObject and hand it to
 * post, which joins the path to the base URL and reads the reply fields with defaults. Network
 * exceptions from the blocking call propagate to the caller.
 */
package com.example.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Login dan registrasi akun aplikasi dengan Firebase ID Token. Base URL
 * disuntikkan saat instansiasi.
 */
class AuthApiService(baseUrl: String) {

    private val base = baseUrl.trimEnd('/')
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    data class Result(
        val ok: Boolean,
        val needRegister: Boolean = false,
        val nik: String = "",
        val nama: String = "",
        val deviceSecret: String = "",
        val email: String = "",
        val sistemUpah: String = "",
        val error: String = "",
    )

    private fun post(path: String, body: JSONObject): Result {
        val request = Request.Builder()
            .url(base + path)
            .post(body.toString().toRequestBody(jsonType))
            .build()
        // execute blocks the thread, which is why callers run on Dispatchers.IO; use closes the
        // response body afterwards.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A blank or non-JSON body becomes an empty object, so every field falls back to its
            // default and ok reads as false.
            val json = if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            // When ok is false and the server sends no error text, the message carries the HTTP
            // status, e.g. a 500 reply gives "Gagal (500).".
            return Result(
                ok = json.optBoolean("ok", false),
                needRegister = json.optBoolean("need_register", false),
                nik = json.optString("nik", ""),
                nama = json.optString("nama", ""),
                deviceSecret = json.optString("device_secret", ""),
                email = json.optString("email", ""),
                sistemUpah = json.optString("sistem_upah", ""),
                error = if (json.optBoolean("ok", false)) "" else json.optString("error", "").ifBlank { "Gagal (${response.code})." },
            )
        }
    }

    suspend fun login(idToken: String?, fcmToken: String?, deviceLabel: String?): Result = withContext(Dispatchers.IO) {
        val body = JSONObject().put("id_token", idToken)
        // fcm_token is sent only when it is non-blank.
        if (!fcmToken.isNullOrBlank()) body.put("fcm_token", fcmToken)
        body.put("device_label", deviceLabel)
        post("/api/app/account/login", body)
    }

    /** Bila `enrollCode` diisi, [dob]/[phoneLast] tidak dikirim. */
    suspend fun register(
        idToken: String?,
        nik: String?,
        dob: String?,
        phoneLast: String?,
        enrollCode: String?,
        fcmToken: String?,
        deviceLabel: String?,
    ): Result =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("id_token", idToken).put("nik", nik).put("fcm_token", fcmToken)
                .put("device_label", deviceLabel)
            // An enroll code takes precedence over dob and phone_last; all of these are trimmed,
            // and blank ones are left out.
            if (!enrollCode.isNullOrBlank()) {
                body.put("enroll_code", enrollCode.trim())
            } else {
                if (!dob.isNullOrBlank()) body.put("dob", dob.trim())
                if (!phoneLast.isNullOrBlank()) body.put("phone_last", phoneLast.trim())
            }
            post("/api/app/account/register", body)
        }
}
