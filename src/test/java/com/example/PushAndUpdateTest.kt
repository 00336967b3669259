/*
 * Checks push handling, push token upload, HR message read sync with the server, and self-update.
 * push builds a RemoteMessage from data pairs and hands it to a newly created JbMessagingService,
 * and shown reads what reached NotificationManager. Background work is awaited with pumpUntil,
 * which also drains the main looper. registerAndi must run first when a test needs a registered
 * device. UpdateManager's check, download and install run in that order; a MockWebServer covers
 * the check's edge cases.
 */
package com.example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.AppDatabase
import com.example.data.local.SecurePrefs
import com.example.data.local.SettingsStore
import com.example.data.repository.AuthRepository
import com.example.data.repository.UpdateCheck
import com.example.data.repository.UpdateManager
import com.example.service.JbMessagingService
import com.example.stub.StubIdToken
import com.example.ui.viewmodel.MainViewModel
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Andi's NIK, also used by the other test files in this package.
 */
const val ANDI_NIK = "10230045"

/** Andi's device registered with the stub server the way the app does it (backend login); its secret. */
fun registerAndi(app: Application): String = runBlocking {
    // Expiry one hour ahead in Unix seconds; the token claims the Firebase issuer.
    val exp = System.currentTimeMillis() / 1000 + 3600
    val token = StubIdToken.encode(mapOf("iss" to StubIdToken.FIREBASE_ISSUER, "email" to "andi.pratama@gmail.com", "exp" to exp))
    // check throws an IllegalStateException carrying the login's error when ok is false.
    AuthRepository(app).backendLogin(token).also { check(it.ok) { it.error } }.deviceSecret
}

/** Runs the main looper until [done] holds (work started on Dispatchers.IO comes back there). */
fun pumpUntil(done: () -> Boolean) {
    // Sets a deadline 15 seconds ahead. Each round drains the main looper, then sleeps 20 ms so
    // background threads can post their results.
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Push received, new push token, the HR messages' server side, self-update. */
@RunWith(AndroidJUnit4::class)
class PushAndUpdateTest {
    @get:Rule val stub = StubServerRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.getDatabase(app)
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(JbMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("adms@fcm.googleapis.com").setData(mapOf(*data)).build())

    /**
     * The tab a tap would open, read from the intent saved in the notification's PendingIntent.
     */
    private fun Notification.navigateTo() = shadowOf(contentIntent).savedIntent.getStringExtra("navigate_to")

    @Test
    fun scanPushShowsNotificationStoresRowAndLogAndTapOpensScanTab() {
        push("type" to "scan", "title" to "Scan Masuk", "body" to "Tercatat 06:52", "machine" to "Pos Security",
            "nik" to ANDI_NIK, "checktime" to "2025-03-04 06:52:03")
        val n = shown.single()
        assertEquals("Scan Masuk", n.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("finger_scan", n.navigateTo())

        val row = runBlocking { db.notificationDao().getAllNotifications().first() }.single()
        val log = runBlocking { db.fingerScanDao().getLogsForNik(ANDI_NIK).first() }.single()
        // Parsed in the JVM's default zone, so the stored timestamp must match the checktime read
        // as local time.
        val scanMillis = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-03-04 06:52:03")!!.time
        // extraData keeps the raw checktime string.
        assertEquals(listOf("Scan Masuk", "scan", "Pos Security", "2025-03-04 06:52:03", scanMillis), listOf(row.title, row.scanType, row.machineName, row.extraData, row.timestamp))
        assertEquals(listOf(scanMillis, "Pos Security"), listOf(log.scanTimeMillis, log.machineName))
    }

    @Test
    fun pushTypesFollowSettingsAndHrMessagesGoToTheirOwnTable() {
        SettingsStore(app).apply { notifMadingEnabled = false; notifReminderEnabled = false }
        push("type" to "mading", "title" to "Info K3")
        push("type" to "reminder", "title" to "Jangan lupa scan")
        assertTrue(shown.isEmpty())
        push("type" to "update", "title" to "Versi baru")
        // A blank title must become "Pesan HRD", and id 777 becomes the row's numeric key.
        push("type" to "message", "id" to "777", "title" to "", "body" to "Harap ke HR", "sender" to "HRD Site")
        assertEquals(setOf("update", "message"), shown.map { it.navigateTo() }.toSet())

        // Switched-off kinds are still stored; the HR message is not a notification row.
        assertEquals(setOf("mading", "reminder", "update"), runBlocking { db.notificationDao().getAllNotifications().first() }.map { it.scanType }.toSet())
        val m = runBlocking { db.hrMessageDao().getAll().first() }.single()
        assertEquals(listOf(777L, "Pesan HRD", "HRD Site", false), listOf(m.id, m.title, m.sender, m.isRead))
        // None of these pushes may write a finger-scan log.
        assertTrue(runBlocking { db.fingerScanDao().getLogsForNik(ANDI_NIK).first() }.isEmpty())
    }

    @Test
    fun newTokenIsStoredAndReachesServer() {
        registerAndi(app)
        Robolectric.setupService(JbMessagingService::class.java).onNewToken("fcm-baru-123")
        // The token upload runs in the background, so this waits until the server's device list
        // for Andi shows it.
        pumpUntil { stub.server.devicesOf(ANDI_NIK).any { it.fcmToken == "fcm-baru-123" } }
        assertEquals("fcm-baru-123", SecurePrefs(app).fcmToken)
    }

    @Test
    fun markingHrMessagesReadReachesServer() {
        registerAndi(app)
        val vm = MainViewModel(app)
        vm.refreshMessages()
        // Three messages load, and two of them, 102 and 103, are unread on the server.
        pumpUntil { vm.uiState.value.hrMessages.size == 3 }
        assertEquals(listOf(102L, 103L), stub.server.unreadMessageIds(ANDI_NIK))

        vm.markHrMessageRead("102")
        // Each step waits for the server first and the view model's count second.
        pumpUntil { stub.server.unreadMessageIds(ANDI_NIK) == listOf(103L) }
        pumpUntil { vm.uiState.value.hrUnreadCount == 1 }
        vm.markAllHrMessagesRead()
        pumpUntil { stub.server.unreadMessageIds(ANDI_NIK).isEmpty() && vm.uiState.value.hrUnreadCount == 0 }
    }

    @Test
    fun updateFoundDownloadedCheckedAndHandedToInstaller() {
        val um = UpdateManager(app)
        // The cast fails the test unless the check finds an optional update.
        val info = (runBlocking { um.check() } as UpdateCheck.Optional).info
        assertEquals(2, info.latestVersionCode)
        val progress = ArrayList<Int>()
        val apk = runBlocking { um.download(info) { progress += it } }
        val bytes = File("stubs/data/absen-1.1.0.apk").readBytes()
        assertArrayEquals(bytes, apk.readBytes())
        assertEquals(sha256(bytes), info.sha256)
        // Progress must never go down and must end at 100.
        assertEquals(progress.sorted(), progress)
        assertEquals(100, progress.last())

        um.install(app, apk)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is shared through the app's FileProvider, with read permission granted to the
        // installer.
        assertEquals("com.example.fileprovider", intent.data?.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun downloadRefusesWrongChecksumAndHttpError() {
        val um = UpdateManager(app)
        val info = (runBlocking { um.check() } as UpdateCheck.Optional).info
        // A checksum unlike the file's must fail with an IOException that mentions it. No
        // update-2.apk may remain in the cache.
        val bad = runCatching { runBlocking { um.download(info.copy(sha256 = "0".repeat(64))) {} } }.exceptionOrNull()
        assertTrue(bad is IOException && bad.message!!.contains("checksum"))
        assertFalse(File(app.cacheDir, "update-2.apk").exists())
        // An extra character on the URL makes the server answer 404, and the code must appear in
        // the message.
        val missing = runCatching { runBlocking { um.download(info.copy(apkUrl = info.apkUrl + "x")) {} } }.exceptionOrNull()
        assertEquals("Gagal mengunduh pembaruan (404).", missing?.message)
    }

    @Test
    fun updateCheckRefusesBadRecordsAndGradesReleases() {
        val web = MockWebServer().apply { start() }
        System.setProperty("app.server.origin", web.url("/").toString())
        val ok = """"ok":true,"apkUrl":"http://x/a.apk""""
        // Eight bodies, one per check: empty, malformed JSON, no ok flag, version 0, blank apkUrl
        // and version 1. The last two are version 3 marked mandatory and version 3 with minimum
        // supported version 2.
        listOf("", "{rusak", """{"latestVersionCode":3,"apkUrl":"http://x/a.apk"}""", """{$ok,"latestVersionCode":0}""",
            """{"ok":true,"latestVersionCode":3,"apkUrl":" "}""", """{$ok,"latestVersionCode":1}""",
            """{$ok,"latestVersionCode":3,"mandatory":true}""", """{$ok,"latestVersionCode":3,"minSupportedVersionCode":2}""",
        ).forEach { web.enqueue(MockResponse().setBody(it)) }
        val um = UpdateManager(app)
        val results = List(8) { runBlocking { um.check() } }
        assertEquals(List(6) { UpdateCheck.None }, results.take(6))
        assertTrue(results.drop(6).all { it is UpdateCheck.Mandatory })
        web.shutdown()
    }

    /**
     * Lower-case hex, two characters per byte. %02x on a negative byte gives its unsigned value,
     * e.g. -1 becomes "ff".
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
