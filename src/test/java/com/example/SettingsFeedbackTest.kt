/*
 * Drives the settings screens of the dashboard through the Compose test helpers inherited from
 * DashboardTest. It then checks the results in SettingsStore, in the posted notification and its
 * channel, in the stub server's records of feedback and devices, in SecurePrefs and FirebaseAuth,
 * and in the view model's state. Each test starts at the dashboard and reaches a settings page
 * through openSettings, and back() leaves it again.
 */
package com.example

import android.app.Notification
import android.app.NotificationManager
import android.hardware.biometrics.BiometricManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.AppDatabase
import com.example.data.local.SecurePrefs
import com.example.data.local.SettingsStore
import com.example.data.local.entity.FingerScanEntity
import com.example.ui.viewmodel.MainViewModel
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Settings pages, feedback and logout, opened from the dashboard's settings icon. */
@RunWith(AndroidJUnit4::class)
class SettingsFeedbackTest : DashboardTest() {
    private fun openSettings(page: String) {
        // Opens the settings list from the dashboard icon, then the page whose text is given.
        tab("open_settings").performClick()
        click(page)
    }

    private fun back() = compose.onNodeWithContentDescription("Kembali").performClick()

    @Test
    fun settingsPagesKeepTheirChoices() {
        openSettings("Notifikasi")
        // "Scan Presensi" is clicked twice and so ends enabled; the four other toggles are clicked
        // once, ending false as asserted, and "Alarm" picks the sound.
        listOf("Scan Presensi", "Pengingat Absen", "Mading", "Pesan HRD", "Getar", "Alarm", "Scan Presensi").forEach { click(it) }
        val s = SettingsStore(app)
        assertEquals(listOf(true, false, false, false, false, "alarm"),
            listOf(s.notifScanEnabled, s.notifReminderEnabled, s.notifMadingEnabled, s.notifMessageEnabled, s.notifVibrate, s.notifSound))
        // The test notification goes out on a channel rebuilt with those choices.
        click("Uji Notifikasi")
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // single() also asserts that exactly one notification was posted.
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("Pratinjau Nada Notifikasi", n.extras.getString(Notification.EXTRA_TITLE))
        // The channel is looked up through the notification's own channel id, so its vibrate flag
        // and sound reflect the choices made above.
        val channel = nm.getNotificationChannel(n.channelId)
        assertFalse(channel.shouldVibrate())
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), channel.sound)
        back()

        val bio = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        // The shadow decides what BiometricManager reports; while it reports false, the security
        // page shows a notice instead of letting the lock be turned on.
        bio.setCanAuthenticate(false)
        click("Keamanan")
        compose.onNodeWithText("Biometrik tidak tersedia atau belum didaftarkan di perangkat ini.").assertExists()
        back()
        bio.setCanAuthenticate(true)
        click("Keamanan")
        click("Kunci Biometrik")
        assertTrue(s.biometricLockEnabled)
        back()

        click("Bantuan")
        compose.onNodeWithText("Versi Aplikasi").assertExists()
        back()
        // The second back press leaves the settings list for the dashboard.
        back()
        tab("tab_presensi").assertExists()
    }

    @Test
    fun feedbackRefusedShortOfflineOrByServerThenSent() {
        openSettings("Bantuan")
        click("Kirim Masukan")
        val message = compose.onNodeWithText("Tulis masukan Anda")
        // "oke " has four characters, one short of the minimum of five.
        message.performTextInput("oke ")
        click("Kirim")
        waitFor("Tulis masukan minimal 5 karakter.")

        // Typed text is appended, giving the message asserted at the end: "oke sekali, bus
        // jemputan terlambat".
        message.performTextInput("sekali, bus jemputan terlambat")
        val net = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With the network down, sending is refused before any request reaches the server.
        net.setDefaultNetworkActive(false)
        click("Kirim")
        waitFor("Tidak ada koneksi internet. Coba lagi setelah online.")
        net.setDefaultNetworkActive(true)

        val prefs = SecurePrefs(app)
        val secret = prefs.deviceSecret
        // A secret the server does not know makes it refuse, and no feedback is stored.
        prefs.deviceSecret = "perangkat-lama"
        click("Kirim")
        waitFor("Perangkat tidak terdaftar. Silakan masuk kembali.")
        assertTrue(stub.server.feedback().isEmpty())

        prefs.deviceSecret = secret
        // Choosing "Kritik" is sent as category "kritik"; anonymous stays false.
        click("Kritik")
        compose.onNodeWithText("Judul (opsional)").performTextInput("Bus")
        compose.onNodeWithText("Kontak (opsional)").performTextInput("0812")
        click("Kirim")
        waitFor("Terima kasih! Masukan Anda sudah terkirim.")
        val f = stub.server.feedback().single()
        assertEquals(listOf(ANDI_NIK, "kritik", "Bus", "oke sekali, bus jemputan terlambat", "0812", false),
            listOf("nik", "category", "subject", "message", "contact", "anonymous").map { f[it] })
    }

    @Test
    fun logoutUnregistersDeviceAndReturnsToLogin() {
        openSettings("Akun")
        listOf("Andi Pratama", ANDI_NIK, "Harian").forEach { compose.onNodeWithText(it).assertExists() }
        click("Keluar dari Akun")
        // Cancelling keeps the device registered on the server.
        click("Batal")
        compose.onNodeWithText("Ya, Keluar").assertDoesNotExist()
        assertEquals(1, stub.server.devicesOf(ANDI_NIK).size)

        // Turned off through the view model on the UI thread, so the test can check that the
        // setting outlives logout.
        compose.runOnUiThread { ViewModelProvider(compose.activity)[MainViewModel::class.java].setNotifMadingEnabled(false) }
        click("Keluar dari Akun")
        click("Ya, Keluar")
        waitUntil { count(hasTestTag("login_google")) > 0 }
        assertTrue(stub.server.devicesOf(ANDI_NIK).isEmpty())
        assertFalse(SecurePrefs(app).isRegistered())
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The settings stay as stored, and Andi's scans no longer reach the signed-out state.
        assertFalse(state.notifMadingEnabled)
        // Inserts a scan for Andi straight into the database after sign-out.
        runBlocking { AppDatabase.getDatabase(app).fingerScanDao().insertLog(FingerScanEntity(0, ANDI_NIK, "Andi", System.currentTimeMillis(), "07:00", "", "MASUK", "", "", "", "", "", true)) }
        // Waits up to two seconds and ignores the timeout, since the state is expected to stay
        // empty.
        runCatching { compose.waitUntil(2_000) { state.fingerScanLogs.isNotEmpty() } }
        assertTrue(state.fingerScanLogs.isEmpty())
    }
}
