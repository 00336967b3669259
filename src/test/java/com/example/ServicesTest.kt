/*
 * Checks how the app's services and repositories fail: HTTP errors, replies with ok=false, bodies
 * that are not JSON, and a device secret the server does not know. Service-level tests queue
 * canned replies on a MockWebServer through replies(), and each request takes the next reply in
 * order, so the order of calls in a test must match the order of the queue. Repository tests
 * instead use the rule's stub server and a registration saved in SecurePrefs. errorOf turns a
 * failing call into its exception, so a test can assert on the message the user would see.
 */
package com.example

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.SecurePrefs
import com.example.data.remote.AdmsApiService
import com.example.data.remote.AuthApiService
import com.example.data.remote.JbWebService
import com.example.data.repository.FeedbackRepository
import com.example.data.repository.PushRepository
import com.example.data.repository.ScanHistoryRepository
import com.example.model.OfficialRekap
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The services' error paths: HTTP errors, ok=false, an unregistered device. */
@RunWith(AndroidJUnit4::class)
class ServicesTest {
    /**
     * The rule points "app.server.origin" at its stub server before each test; replies() later
     * sets the same property to the MockWebServer address, so from then on the property names web.
     */
    @get:Rule val stub = StubServerRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val web = MockWebServer()

    @After fun stopWeb() = web.shutdown()

    /** Points the app's servers at [web], which answers with [replies] (status to body) in order. */
    private fun replies(vararg replies: Pair<Int, String>) {
        // MockWebServer hands queued responses out first in, first out, one per request.
        replies.forEach { (code, body) -> web.enqueue(MockResponse().setResponseCode(code).setBody(body)) }
        web.start()
        System.setProperty("app.server.origin", web.url("/").toString())
    }

    /**
     * Runs the suspend block to its end on the calling thread and returns what it threw, or null
     * if it returned normally, so assertEquals(null, errorOf { ... }) means the call did not
     * throw.
     */
    private fun errorOf(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun admsFailuresCarryServerTextOrHttpCode() {
        // One reply per call below: a JSON "error" field becomes the message, an HTML body falls
        // back to the HTTP code, and ok=false with no error text still reports its code, even
        // though that code is 200.
        replies(500 to """{"ok":false,"error":"Database sibuk."}""", 502 to "<html>Bad Gateway</html>", 200 to """{"ok":false}""")
        val api = AdmsApiService(web.url("/").toString())
        // The cast also asserts that the thrown type is AdmsApiService.ApiException.
        assertEquals("Database sibuk.", (errorOf { api.heartbeat("s", "t") } as AdmsApiService.ApiException).message)
        assertEquals("Gagal terhubung (502).", errorOf { api.unregister("s") }?.message)
        assertEquals("Gagal terhubung (200).", errorOf { api.profile("s") }?.message)
    }

    @Test
    fun unregisteredDeviceIsRefusedLocallyAndByServer() {
        // Nothing is registered yet, so both repositories fail with the same local session
        // message.
        val scans = ScanHistoryRepository(app)
        val feedback = FeedbackRepository(app)
        val local = "Sesi tidak ditemukan. Keluar lalu masuk kembali."
        assertEquals(local, errorOf { scans.fetch("2025-01-01", "2025-01-07") }?.message)
        assertEquals(local, errorOf { feedback.submit("saran", "Tes", "Masukan panjang", "", false) }?.message)

        // A secret the server no longer knows (device removed there).
        SecurePrefs(app).saveRegistration("lama", ANDI_NIK, "Andi", "", "Harian")
        // Built after the registration is saved, so it uses the secret "lama", which the stub
        // server does not know.
        val push = PushRepository(app)
        assertEquals("Perangkat tidak terdaftar. Silakan masuk kembali.", errorOf { scans.fetch("2025-01-01", "2025-01-07") }?.message)
        // The push repository swallows the refusal: messages come back empty, markMessagesRead
        // does not throw, and the wage system comes from the fifth saveRegistration argument
        // stored locally.
        assertEquals(emptyList<Any>(), runBlocking { push.fetchHrMessages() })
        assertEquals(null, errorOf { push.markMessagesRead(listOf(102)) })
        assertEquals("Harian", runBlocking { push.fetchSistemUpah() })
        // Both messages are still unread on the server, so the refused mark-read changed nothing
        // there.
        assertEquals(listOf(102L, 103L), stub.server.unreadMessageIds(ANDI_NIK))
    }

    @Test
    fun registrationLostWithItsKeystoreKeyIsStoredAnewEncrypted() {
        SecurePrefs(app).saveRegistration("rahasia-1", ANDI_NIK, "Andi", "")
        // Restored onto another device: the file came along, its keystore key did not.
        FakeAndroidKeyStore.keys.clear()
        // A fresh instance cannot read the stored registration once its keystore key is gone, so
        // the device counts as unregistered.
        val prefs = SecurePrefs(app)
        assertFalse(prefs.isRegistered())
        prefs.saveRegistration("rahasia-2", ANDI_NIK, "Andi", "")
        assertEquals("rahasia-2", SecurePrefs(app).deviceSecret)
        // The plain "jb_push_fallback" preferences file must stay empty after the new registration
        // is saved.
        assertTrue(app.getSharedPreferences("jb_push_fallback", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun officialRekapAndHistoryFromAbsenServer() {
        // Seven replies: one rekap success, three rekap failures, then three riwayat calls.
        replies(
            200 to """{"ok":true,"data":{"alpa":1,"ijin":2,"sakit":3,"telat":4,"cuti":5,"total_hari":30}}""",
            403 to """{"ok":false,"error":"NIK tidak sesuai."}""", 500 to """{"ok":false,"message":"Coba lagi nanti."}""", 502 to "",
            200 to """{"ok":true,"data":[{"tanggal":"2025-03-01 00:00:00","kode_absen":" S11 "},{"tanggal":"03-01","kode_absen":"A"}]}""",
            200 to """{"ok":false,"data":[{"tanggal":"2025-03-01","kode_absen":"S"}]}""", 500 to "kacau",
        )
        val jb = JbWebService()
        assertEquals(OfficialRekap(1, 2, 3, 4, 5, 30), runBlocking { jb.rekap(ANDI_NIK, "2025-03-01", "2025-03-31", "rahasia") })
        // The first recorded request, which is the successful rekap call.
        val sent = web.takeRequest()
        assertEquals("/absen/rekap.php", sent.path)
        assertEquals("rahasia", sent.getHeader("X-Device-Secret"))
        val body = JSONObject(sent.body.readUtf8())
        assertEquals(listOf(ANDI_NIK, "2025-03-01", "2025-03-31"), listOf("nik", "from", "to").map { body.getString(it) })
        // Message order: the "error" field, then "message", then a fallback naming the HTTP code
        // when the body is empty.
        assertEquals(listOf("NIK tidak sesuai.", "Coba lagi nanti.", "Gagal memuat ringkasan (502)."),
            List(3) { errorOf { jb.rekap(ANDI_NIK, "a", "b") }?.message })

        // The time part of "2025-03-01 00:00:00" is dropped and " S11 " is trimmed, while the row
        // dated "03-01" is left out.
        assertEquals(listOf(JbWebService.HistoryDay("2025-03-01", "S11")), runBlocking { jb.riwayat(ANDI_NIK, "2025-03-01", "2025-03-31") })
        // Unlike rekap, riwayat gives an empty list both for ok=false with data present and for a
        // 500 reply that is not JSON.
        assertEquals(emptyList<Any>(), runBlocking { jb.riwayat(ANDI_NIK, "a", "b") })
        assertEquals(emptyList<Any>(), runBlocking { jb.riwayat(ANDI_NIK, "a", "b") })
    }

    @Test
    fun madingReadsArticlesAndFailsToEmpty() {
        replies(
            200 to """{"ok":true,"articles":[{"id":"m7","title":"K3","priorityTag":"","imageUrls":[" ","/img/a.jpg"]},{"id":"m8","imageUrl":"http://cdn/b.jpg"}]}""",
            500 to "kacau",
        )
        val jb = JbWebService()
        // The destructuring needs at least two articles in the list.
        val (a, b) = runBlocking { jb.mading() }
        // The empty priorityTag becomes "INFO", the blank URL is dropped, and "/img/a.jpg" is
        // resolved against the server origin.
        assertEquals(listOf("m7", "INFO", listOf(web.url("/img/a.jpg").toString())), listOf(a.id, a.priorityTag, a.images))
        // With no imageUrls, the single imageUrl is used, and an absolute URL is kept as it is.
        assertEquals(listOf("m8", listOf("http://cdn/b.jpg")), listOf(b.id, b.images))
        // A 500 reply yields an empty list, not an exception.
        assertEquals(emptyList<Any>(), runBlocking { jb.mading() })
    }

    @Test
    fun authFailureWithoutJsonGivesHttpCodeAndRegisterSendsEnrollCodeOnly() {
        replies(502 to "Bad Gateway", 200 to """{"ok":true,"nik":"10230046","device_secret":"d"}""")
        val api = AuthApiService(web.url("/").toString())
        val r = runBlocking { api.login("tok", null, "HP") }
        assertEquals(listOf(false, false, "Gagal (502)."), listOf(r.ok, r.needRegister, r.error))
        // Takes the login request off the queue, so the next takeRequest returns the register
        // call.
        web.takeRequest()
        assertTrue(runBlocking { api.register("tok", "10230046", "1994-09-03", "5432", " ENR-3M8P ", "", "HP") }.ok)
        val body = JSONObject(web.takeRequest().body.readUtf8())
        assertEquals("ENR-3M8P", body.getString("enroll_code"))
        // A date and phone digits are passed, yet the body carries only the trimmed enroll code.
        assertFalse(body.has("dob") || body.has("phone_last"))
    }
}
