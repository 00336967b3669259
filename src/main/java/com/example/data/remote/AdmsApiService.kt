/*
 * Wraps the backend's JSON endpoints for device enrollment, registration, inbox, feedback and scan
 * history. Every call goes through the private blocking post method, and each public suspend
 * method runs it on Dispatchers.IO. The usual order is verify to get a ticket, then registerToken
 * to trade it for a device secret. The remaining calls send that secret in a header and read
 * fields from the returned JSON.
 */
package com.example.data.remote

import com.example.model.HrMessage
import com.example.model.ScanHistoryEntry
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Menghubungi backend ADMS untuk pendaftaran + registrasi device FCM, memakai OkHttp +
 * JSONObject.
 */
class AdmsApiService(baseUrl: String) {

    /**
     * Thrown by post when the response lacks "ok": true; the message is the server's "error" text
     * or a fallback that carries the HTTP status code.
     */
    class ApiException(message: String) : Exception(message)

    /**
     * Trailing slashes are removed so that joining with paths that start with "/" gives one slash,
     * not two.
     */
    private val base = baseUrl.trimEnd('/')
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Blocking network call, so callers must keep it off the main thread. Success depends only on
     * the "ok" field of the body, not on the HTTP status: a 200 without ok true throws, and any
     * status with ok true returns the parsed object.
     */
    private fun post(path: String, body: JSONObject, deviceSecret: String? = null): JSONObject {
        val builder = Request.Builder()
            .url(base + path)
            .post(body.toString().toRequestBody(jsonType))
        /**
         * The secret header is only added when a secret is passed; verify and registerToken send
         * none.
         */
        deviceSecret?.let { builder.header("X-Device-Secret", it) }
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A blank or unparsable body becomes an empty object, so the ok check below fails and
            // the fallback message is used.
            val json = if (text.isBlank()) JSONObject() else try {
                JSONObject(text)
            } catch (_: Exception) {
                JSONObject()
            }
            if (!json.optBoolean("ok", false)) {
                // Example: a 502 with an HTML body gives the message "Gagal terhubung (502)."
                throw ApiException(json.optString("error").ifBlank { "Gagal terhubung (${resp.code})." })
            }
            return json
        }
    }

    /**
     * POST /api/app/verify — validasi NIK + DOB/nomor HP (atau kode enroll). Mengembalikan
     * `ticket` yang dipakai ke registerToken.
     */
    suspend fun verify(nik: String, dob: String?, phoneLast: String?, enrollCode: String?): String =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("nik", nik)
            // A non-blank enroll code takes precedence, and dob and phoneLast are then ignored; if
            // all three are blank, only nik is sent.
            if (!enrollCode.isNullOrBlank()) {
                body.put("enroll_code", enrollCode.trim())
            } else {
                if (!dob.isNullOrBlank()) body.put("dob", dob.trim())
                if (!phoneLast.isNullOrBlank()) body.put("phone_last", phoneLast.trim())
            }
            // getString throws if "ticket" is absent even when ok is true.
            post("/api/app/verify", body).getString("ticket")
        }

    /**
     * POST /api/app/register-token — tukar ticket jadi `device_secret` + kirim FCM token.
     * Mengembalikan pasangan (device_secret, nama karyawan dari backend).
     */
    suspend fun registerToken(ticket: String, fcmToken: String?, deviceLabel: String?): Pair<String, String> =
        withContext(Dispatchers.IO) {
            // With org.json, putting a null value removes the key, so a null fcmToken or
            // deviceLabel is simply not sent.
            val body = JSONObject()
                .put("ticket", ticket)
                .put("fcm_token", fcmToken)
                .put("device_label", deviceLabel)
                .put("platform", "android")
            val json = post("/api/app/register-token", body)
            // device_secret is required and throws if missing, while a missing "nama" becomes an
            // empty string.
            json.getString("device_secret") to json.optString("nama", "")
        }

    /** POST /api/app/unregister — cabut registrasi device. */
    suspend fun unregister(deviceSecret: String) = withContext(Dispatchers.IO) {
        post("/api/app/unregister", JSONObject(), deviceSecret = deviceSecret)
        // Explicit Unit keeps the return type from being the JSONObject.
        Unit
    }

    /** POST /api/app/heartbeat — kirim FCM token terkini bila ada. */
    suspend fun heartbeat(deviceSecret: String, fcmToken: String?) = withContext(Dispatchers.IO) {
        post("/api/app/heartbeat", JSONObject().apply {
            // A blank token is left out, but the heartbeat request is still sent.
            if (!fcmToken.isNullOrBlank()) put("fcm_token", fcmToken)
        }, deviceSecret = deviceSecret)
        Unit
    }

    /** POST /api/app/profile — ambil `sistem_upah` terkini; null bila kosong. */
    suspend fun profile(deviceSecret: String): String? = withContext(Dispatchers.IO) {
        // A missing or empty "sistem_upah" is returned as null.
        post("/api/app/profile", JSONObject(), deviceSecret = deviceSecret)
            .optString("sistem_upah", "")
            .ifBlank { null }
    }

    /** POST /api/app/messages — ambil inbox pesan HR untuk device ini. */
    suspend fun messages(deviceSecret: String): List<HrMessage> = withContext(Dispatchers.IO) {
        // A response without a "messages" array yields an empty list instead of an error.
        val arr = post("/api/app/messages", JSONObject(), deviceSecret = deviceSecret)
            .optJSONArray("messages") ?: return@withContext emptyList()
        val out = ArrayList<HrMessage>()
        for (i in 0 until arr.length()) {
            // Array entries that are not objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                HrMessage(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    body = o.optString("body"),
                    sender = o.optString("sender"),
                    ts = o.optLong("ts", System.currentTimeMillis()),
                    read = o.optBoolean("read", false)
                )
            )
        }
        out
    }

    /**
     * POST /api/app/messages/read — tandai pesan dibaca. Bila `ids` null, field `ids` tidak dikirim.
     */
    suspend fun markMessagesRead(deviceSecret: String, ids: List<Int>?) = withContext(Dispatchers.IO) {
        post(
            "/api/app/messages/read",
            JSONObject().apply {
                // A null list omits the field, but an empty list is still sent as an empty array.
                if (ids != null) {
                    val arr = JSONArray()
                    ids.forEach { arr.put(it) }
                    put("ids", arr)
                }
            },
            deviceSecret = deviceSecret
        )
        Unit
    }

    /**
     * POST /api/app/feedback — kirim masukan karyawan.
     * Mengembalikan id feedback yang baru dicatat.
     */
    suspend fun submitFeedback(
        deviceSecret: String,
        category: String,
        subject: String,
        message: String,
        contact: String,
        anonymous: Boolean
    ): Long = withContext(Dispatchers.IO) {
        val json = post(
            "/api/app/feedback",
            JSONObject().apply {
                put("category", category)
                put("subject", subject)
                put("message", message)
                put("anonymous", anonymous)
                // A blank contact is left out, whatever the anonymous flag.
                if (contact.isNotBlank()) put("contact", contact)
            },
            deviceSecret = deviceSecret
        )
        // 0 is returned when the response carries no "id".
        json.optLong("id", 0L)
    }

    /**
     * POST /api/app/scans — riwayat scan karyawan untuk device ini dalam rentang `from`/`to`.
     * Entri tanpa tanggal dilewati.
     */
    suspend fun scans(deviceSecret: String, from: String, to: String): List<ScanHistoryEntry> =
        withContext(Dispatchers.IO) {
            val json = post(
                "/api/app/scans",
                JSONObject().put("from", from).put("to", to),
                deviceSecret = deviceSecret
            )
            // A missing "scans" array yields an empty list.
            val arr = json.optJSONArray("scans") ?: return@withContext emptyList()
            val out = ArrayList<ScanHistoryEntry>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val date = o.optString("date")
                val time = o.optString("time")
                if (date.isBlank()) continue
                out.add(ScanHistoryEntry(
                    id = o.optLong("id", 0),
                    dateYmd = date,
                    timeDisplay = time,
                    datetimeDisplay = o.optString("datetime"),
                    machineName = o.optString("machine").ifBlank { o.optString("sn") },
                    verify = o.optInt("verify", 0)
                ))
            }
            out
        }
}
