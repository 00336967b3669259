/*
 * Fetches attendance data and announcements from the attendance server over HTTP, using one shared
 * OkHttp client with blocking calls moved onto Dispatchers.IO. rekap and riwayat send the same
 * JSON body of nik, from and to, plus an X-Device-Secret header when a secret is given, and both
 * require an "ok": true field in the reply. rekap turns any rejection into an ApiException, while
 * riwayat and mading turn any failure into an empty list. mading issues a GET and resolves article
 * image paths that start with "/" against the portal host.
 */
package com.example.data.remote

import com.example.model.MadingArticle
import com.example.model.OfficialRekap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Layanan untuk server absen.
 *
 *  - Rekap absensi resmi:  POST [REKAP_URL]
 *  - Riwayat kehadiran:    POST [RIWAYAT_URL]
 *  - Mading / pengumuman:  GET  https://portal.service.example/api/app/mading
 *
 * Header X-Device-Secret dikirim bila device secret tersedia. Pola OkHttp sinkron
 * dibungkus Dispatchers.IO.
 */
class JbWebService {

    /** Kode absen harian dari endpoint riwayat.php (field kode_absen). */
    data class HistoryDay(
      val tanggalYmd: String,
      val code: String
  )

    /**
     * Thrown only by rekap, carrying the server's error or message text or an HTTP-code fallback.
     */
    class ApiException(message: String) : Exception(message)

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * A single client serves every call, so all requests share its 15-second connect and 20-second
     * read timeouts.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Ambil ringkasan rekap resmi kehadiran pegawai.
     * @param nik  NIK pegawai.
     * @param from batas bawah tanggal (YYYY-MM-DD).
     * @param to   batas atas tanggal (YYYY-MM-DD).
     * @param deviceSecret device secret untuk header X-Device-Secret (atau null bila belum).
     * @throws ApiException bila server menolak; pesan diambil dari field error / message.
     */
    suspend fun rekap(
        nik: String,
        from: String,
        to: String,
        deviceSecret: String? = null,
    ): OfficialRekap = withContext(Dispatchers.IO) {
        /**
         * Dates go to the server exactly as received, with no format check here.
         */
        val body = JSONObject()
            .put("nik", nik)
            .put("from", from)
            .put("to", to)

        val request = Request.Builder()
            .url(serverUrl(REKAP_URL))
            .post(body.toString().toRequestBody(jsonType))
            .apply {
                // A null or blank secret leaves the header off entirely rather than sending it
                // empty.
                if (!deviceSecret.isNullOrBlank()) header("X-Device-Secret", deviceSecret)
            }
            .build()

        /**
         * execute blocks the thread, which is why the call runs inside
         * withContext(Dispatchers.IO). use closes the response. Network errors from execute are
         * not caught here and reach the caller as they are, not as ApiException.
         */
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = if (text.isNotBlank()) {
                // Unparseable text becomes an empty object, so it lacks "ok" and falls into the
                // failure branch below.
                try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            } else {
                JSONObject()
            }

            // A missing or false "ok" counts as failure even when the HTTP status is 200.
            if (!json.optBoolean("ok", false)) {
                val srvErr = json.optString("error", "")
                // The error field wins over message. If both are blank, an HTTP 500 reply gives
                // "Gagal memuat ringkasan (500).".
                val msg = when {
                    srvErr.isNotBlank() -> srvErr
                    json.optString("message", "").isNotBlank() -> json.optString("message")
                    else -> "Gagal memuat ringkasan (${response.code})."
                }
                throw ApiException(msg)
            }

            // A success reply without data yields an OfficialRekap with every count at zero.
            val data = json.optJSONObject("data") ?: JSONObject()
            OfficialRekap(
                alpa = data.optInt("alpa", 0),
                ijin = data.optInt("ijin", 0),
                sakit = data.optInt("sakit", 0),
                telat = data.optInt("telat", 0),
                cuti = data.optInt("cuti", 0),
                totalHari = data.optInt("total_hari", 0),
            )
        }
    }

    /**
     * Ambil riwayat kode absen harian pegawai dari endpoint riwayat.php.
     * Mengembalikan daftar HistoryDay (tanggal YYYY-MM-DD + kode absen).
     * Mengembalikan emptyList bila jaringan gagal / response tidak valid.
     */
    suspend fun riwayat(
        nik: String,
        from: String,
        to: String,
        deviceSecret: String? = null,
    ): List<HistoryDay> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("nik", nik)
            .put("from", from)
            .put("to", to)

        val request = Request.Builder()
            .url(serverUrl(RIWAYAT_URL))
            .post(body.toString().toRequestBody(jsonType))
            .apply {
                if (!deviceSecret.isNullOrBlank()) header("X-Device-Secret", deviceSecret)
            }
            .build()

        // Every failure, from network to parsing, ends in an empty list, so callers cannot tell
        // "no records" from "request failed".
        try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (text.isBlank()) return@use emptyList()
                val root = try { JSONObject(text) } catch (_: Exception) { return@use emptyList() }
                if (!root.optBoolean("ok", false)) return@use emptyList()
                // A missing or non-array data field also means no records.
                val arr = root.optJSONArray("data") ?: return@use emptyList()
                buildList {
                    for (i in 0 until arr.length()) {
                        // Non-object entries are skipped one by one instead of ending the whole
                        // list.
                        val o = arr.optJSONObject(i) ?: continue
                        val tgl = o.optString("tanggal").trim()
                        // Entries whose tanggal is shorter than 10 characters are dropped. Longer
                        // values, such as a timestamp with a time part, are cut to their first 10
                        // characters.
                        if (tgl.length >= 10) {
                            add(HistoryDay(
                                tanggalYmd = tgl.substring(0, 10),
                                code = o.optString("kode_absen").trim(),
                            ))
                        }
                    }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Ambil daftar artikel mading / pengumuman.
     * Menghasilkan list objek MadingArticle yang siap dirender.
     * Mengembalikan emptyList bila gagal / tidak ada artikel.
     */
    suspend fun mading(): List<MadingArticle> = withContext(Dispatchers.IO) {
        val url = serverUrl("https://portal.service.example".trimEnd('/') + "/api/app/mading")
        val request = Request.Builder().url(url).get().build()

        try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (text.isBlank()) return@use emptyList()
                // Parse errors here are caught by the outer catch, so malformed JSON returns an
                // empty list.
                val root = JSONObject(text)
                val arr = root.optJSONArray("articles") ?: return@use emptyList()
                buildList {
                    for (i in 0 until arr.length()) {
                        // getJSONObject throws on a non-object element, and the outer catch then
                        // returns an empty list for the whole response.
                        val o = arr.getJSONObject(i)

                        // kumpulkan seluruh URL gambar (imageUrls[], atau imageUrl bila kosong)
                        val images = ArrayList<String>()
                        o.optJSONArray("imageUrls")?.let { ja ->
                            for (j in 0 until ja.length()) {
                                val u = ja.optString(j).trim()
                                if (u.isNotEmpty()) images.add(normalizeImageUrl(u))
                            }
                        }
                        // The single imageUrl is read only when imageUrls is missing or holds no
                        // non-blank entries.
                        if (images.isEmpty()) {
                            val one = o.optString("imageUrl").trim()
                            if (one.isNotEmpty()) images.add(normalizeImageUrl(one))
                        }

                        // Blank priorityTag becomes "INFO", blank attachmentName becomes null, and
                        // a missing readTimeMinutes defaults to 2. imageUrl is the first collected
                        // image, or null when none was collected.
                        add(MadingArticle(
                            id           = o.optString("id"),
                            title        = o.optString("title"),
                            summary      = o.optString("summary"),
                            content      = o.optString("content"),
                            category     = o.optString("category"),
                            dateText     = o.optString("dateText"),
                            author       = o.optString("author"),
                            isPinned     = o.optBoolean("isPinned", false),
                            priorityTag  = o.optString("priorityTag", "INFO").ifBlank { "INFO" },
                            readTimeMinutes = o.optInt("readTimeMinutes", 2),
                            attachmentName = o.optString("attachmentName").ifBlank { null },
                            imageUrl     = images.firstOrNull(),
                            imageUrls    = images,
                            isSponsor    = o.optBoolean("isSponsor", false),
                        ))
                    }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Normalkan path gambar absolut (diawali "/") menjadi URL penuh. */
    private fun normalizeImageUrl(u: String): String =
        if (u.startsWith("/")) serverUrl("https://portal.service.example".trimEnd('/') + u) else u

    /**
     * Fixed endpoints for the two POST calls, each passed through serverUrl before use.
     */
    companion object {
        const val REKAP_URL   = "https://service.example/absen/rekap.php"
        const val RIWAYAT_URL = "https://service.example/absen/riwayat.php"
    }
}
