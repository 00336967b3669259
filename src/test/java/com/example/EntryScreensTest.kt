/*
 * Drives the real MainActivity through ActivityScenario and Compose test finders to check start,
 * Google login, self-registration, biometric lock, refresh, theme and the navigate_to tab choice.
 * State is prepared before launch: warmSession signs in through FirebaseAuth and the backend and
 * saves the registration. System properties choose the Google account and server origin, and
 * shadows control the network and biometrics. Waits poll the semantics tree for up to 20 seconds,
 * and the view model is read from the activity to check state the screen does not show.
 * silentServer points the origin at a socket that never answers, so network calls stay in
 * progress.
 */
package com.example

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT as ERROR_LOCKOUT
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED as ERROR_USER_CANCELED
import android.net.ConnectivityManager
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.local.AppDatabase
import com.example.data.local.SecurePrefs
import com.example.data.local.SettingsStore
import com.example.data.remote.AuthApiService
import com.example.data.remote.GoogleSheetService
import com.example.data.remote.serverUrl
import com.example.data.repository.AttendanceRepository
import com.example.model.Employee
import com.example.service.NotificationHelper
import com.example.stub.StubIdToken
import com.example.stub.StubServer
import com.example.ui.theme.DarkBg
import com.example.ui.theme.LightBg
import com.example.ui.viewmodel.MainViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog

/**
 * Start, login, register, warm session, biometric lock, refresh, theme and the "navigate_to" tab
 * choice, through the real MainActivity.
 */
@RunWith(AndroidJUnit4::class)
class EntryScreensTest {
    @get:Rule val stub = StubServerRule()
    /**
     * An empty compose rule: launch starts the activity, and compose only finds and drives its
     * nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    // ── start ───────────────────────────────────────────────────────────────

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsLoginInSavedTheme() {
        // The saved theme is off, so the first screen must draw the light background.
        app.getSharedPreferences("jb_employee_prefs", Context.MODE_PRIVATE).edit().putBoolean("dark_theme", false).commit()
        val s = launch()
        compose.onNodeWithTag("login_google").assertExists()
        assertEquals(LightBg.toArgb(), s.backgroundPixel())
        // Expects the start to have written at least one log line under the MobileAds tag.
        assertTrue(ShadowLog.getLogsForTag("MobileAds").isNotEmpty())
    }

    @Test
    fun warmSessionOpensDashboardThenSyncs() {
        // The cached name shows first; the later sync must replace it with the server's "Andi
        // Pratama".
        warmSession(cachedName = "Andi Lama")
        launch()
        compose.onNodeWithTag("login_google").assertDoesNotExist()
        compose.onNodeWithTag("tab_presensi").assertExists()
        waitForText("Andi Pratama")
    }

    // ── login with Google ───────────────────────────────────────────────────

    @Test
    fun googleLoginOpensDashboard() {
        launch()
        compose.onNodeWithTag("login_google").performClick()
        waitForText("Andi Pratama")
        compose.onNodeWithTag("tab_presensi").assertExists()
    }

    @Test
    fun loginShowsItsStageAndBlocksTheButtonWhileRunning() {
        // The silent server holds the backend call open, so the login stays in its BACKEND_AUTH
        // stage long enough to check the label and the disabled button. use closes the socket
        // afterwards.
        silentServer().use {
            launch()
            compose.onNodeWithTag("login_google").performClick()
            waitForText("Tahap: BACKEND_AUTH")
            compose.onNodeWithTag("login_google").assertIsNotEnabled()
        }
    }

    @Test
    fun loginOfflineFailedOrUnboundStaysOutOfDashboard() {
        launch()
        // Three failures in turn on one screen: no network, then no Google account with
        // app.google.account cleared. The third is an account the backend does not know, which
        // must land on the register screen showing that address.
        offline(true)
        compose.onNodeWithTag("login_google").performClick()
        waitForText("Tidak ada koneksi internet.")

        offline(false)
        System.clearProperty("app.google.account")
        compose.onNodeWithTag("login_google").performClick()
        // The message carries an error code and the stage that failed; the text after the stage is
        // not pinned.
        waitForText("[CM-NO-ACCOUNT · tahap CREDENTIAL_MANAGER · ")

        System.setProperty("app.google.account", "rina.baru@gmail.com")
        compose.onNodeWithTag("login_google").performClick()
        waitForText("Daftarkan Akun")
        compose.onNodeWithText("rina.baru@gmail.com").assertExists()
        compose.onNodeWithTag("tab_presensi").assertDoesNotExist()
    }

    // ── self-register ───────────────────────────────────────────────────────

    @Test
    fun selfRegisterOpensDashboard() {
        toRegisterScreen()
        compose.onNodeWithText("NIK").performTextInput("10230046")
        compose.onNodeWithText("Tanggal lahir (YYYY-MM-DD)").performTextInput("1994-09-03")
        compose.onNodeWithTag("register_submit").performScrollTo().performClick()
        waitForText("Siti Rahmawati")
        compose.onNodeWithTag("tab_presensi").assertExists()
    }

    @Test
    fun registerRejectsBlankNikShowsServerErrorAndGoesBack() {
        toRegisterScreen()
        // A blank NIK is rejected on the screen itself, before any server call.
        compose.onNodeWithTag("register_submit").performScrollTo().performClick()
        compose.onNodeWithText("Masukkan NIK Anda.").assertExists()

        compose.onNodeWithText("NIK").performTextInput("10230046")
        // The birth date is one day off from the one the other register test uses, so the server
        // refuses it and its message is shown.
        compose.onNodeWithText("Tanggal lahir (YYYY-MM-DD)").performTextInput("1994-09-04")
        compose.onNodeWithTag("register_submit").performScrollTo().performClick()
        waitForText("Tanggal lahir tidak cocok dengan data HR.")

        compose.onNodeWithText("Kembali ke Login").performScrollTo().performClick()
        compose.onNodeWithTag("login_google").assertExists()
        // Going back must also drop the earlier error.
        compose.onNodeWithText("Tanggal lahir tidak cocok", substring = true).assertDoesNotExist()
    }

    // ── biometric lock ──────────────────────────────────────────────────────

    @Test
    fun biometricLockOpensOnSuccess() {
        warmSession()
        biometricLockOn()
        launch()
        compose.onNodeWithText("Aplikasi Terkunci").assertExists()
        compose.onNodeWithTag("tab_presensi").assertDoesNotExist()
        unlockWith { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        compose.onNodeWithTag("tab_presensi").assertExists()
    }

    @Test
    fun biometricLockKeepsLockedOnErrorAndLocksAgainInBackground() {
        warmSession()
        biometricLockOn()
        val s = launch()
        // A user cancel leaves the lock screen up without an error text. Lockout shows its message
        // and stays locked.
        unlockWith { ShadowBiometricPrompt.authenticateCurrentSessionWithError(ERROR_USER_CANCELED, "Dibatalkan pengguna") }
        compose.onNodeWithText("Dibatalkan pengguna").assertDoesNotExist()
        unlockWith { ShadowBiometricPrompt.authenticateCurrentSessionWithError(ERROR_LOCKOUT, "Terlalu banyak percobaan") }
        compose.onNodeWithText("Terlalu banyak percobaan").assertExists()
        compose.onNodeWithTag("tab_presensi").assertDoesNotExist()

        unlockWith { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        compose.onNodeWithTag("tab_presensi").assertExists()
        // Dropping to CREATED and back to RESUMED is the round trip through the background, and
        // the lock screen must return.
        s.moveToState(Lifecycle.State.CREATED)
        s.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Aplikasi Terkunci").assertExists()
    }

    // ── refresh ─────────────────────────────────────────────────────────────

    @Test
    fun pullToRefreshResyncsSheetAndScans() {
        warmSession(cachedName = "Andi Lama")
        // Keeps the port so a new StubServer can start on it later, at the address the app already
        // uses.
        val port = stub.server.port
        stub.server.stop()
        val s = launch()
        // The first sync fails against the stopped server. Once refreshing ends, the cached name
        // must still be shown.
        compose.waitUntil(20_000) { !s.vm().uiState.value.isRefreshing }
        compose.onNodeWithText("Andi Lama").assertExists()

        stub.server = StubServer().start(port)
        warmSession() // the new server's device list starts empty
        // A downward swipe from 30% to 90% of the root's height starts pull-to-refresh.
        compose.onRoot().performTouchInput { swipeDown(startY = height * 0.3f, endY = height * 0.9f) }
        waitForText("Andi Pratama")
        compose.waitUntil(20_000) { s.vm().uiState.value.scanHistoryLoaded }
    }

    @Test
    fun bannersWhileOfflineAndSyncingThenCacheKept() {
        warmSession(cachedName = "Andi Lama")
        // Opened before launch, so the first sync hangs and the syncing banner stays next to the
        // offline one.
        val silent = silentServer()
        offline(true)
        launch()
        compose.onNodeWithText("Andi Lama").assertExists()
        compose.onNodeWithText("Memperbarui data…").assertExists()
        compose.onNodeWithText("Offline — menampilkan data tersimpan").assertExists()

        offline(false)
        // Closing the socket ends the hung call. The banners must then clear while the cached name
        // stays and no load error appears.
        silent.close()
        compose.waitUntil(20_000) { countText("Memperbarui data…") == 0 }
        compose.onNodeWithText("Offline — menampilkan data tersimpan").assertDoesNotExist()
        compose.onNodeWithText("Andi Lama").assertExists()
        compose.onNodeWithText("Data presensi gagal dimuat", substring = true).assertDoesNotExist()
    }

    // ── dark / light theme ──────────────────────────────────────────────────

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkModeToggleSwitchesAndSurvivesRestart() {
        warmSession()
        launch().use { s ->
            compose.onNodeWithTag("open_settings").performClick()
            compose.onNodeWithText("Tampilan").performClick()
            // No theme was saved in this test, and the first launch is expected dark. The toggle
            // must switch to light at once.
            assertEquals(DarkBg.toArgb(), s.backgroundPixel())
            compose.onNodeWithText("Mode Gelap").performClick()
            compose.waitForIdle()
            assertEquals(LightBg.toArgb(), s.backgroundPixel())
        }
        // A second launch reads the saved choice and must stay light.
        launch().use { s ->
            compose.onNodeWithTag("open_settings").performClick()
            compose.waitForIdle()
            assertEquals(LightBg.toArgb(), s.backgroundPixel())
        }
    }

    // ── Notification taps: "navigate_to" ────────────────────────────────────

    @Test
    fun navigateToExtraSelectsTab() {
        warmSession()
        // The launch extra picks the tab. Index checks on the view model pin the mapping:
        // finger_scan 2, mading 3, message 5, presensi 0.
        val s = launch(navigateTo = "finger_scan")
        compose.onNodeWithTag("tab_scan").assertIsSelected()
        assertEquals(2, s.vm().uiState.value.selectedTab)
        // Taps while the app is open arrive as new intents (singleTop).
        val taps = listOf(Triple("mading", "tab_mading", 3), Triple("message", "tab_pesan", 5), Triple("presensi", "tab_presensi", 0))
        for ((extra, tag, tab) in taps) {
            // Each tap reaches the same running activity, so the selection must change without a
            // relaunch.
            s.onActivity {
                InstrumentationRegistry.getInstrumentation()
                    .callActivityOnNewIntent(it, Intent(app, MainActivity::class.java).putExtra("navigate_to", extra))
            }
            compose.onNodeWithTag(tag).assertIsSelected()
            assertEquals(tab, s.vm().uiState.value.selectedTab)
        }
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private fun launch(navigateTo: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).apply { navigateTo?.let { putExtra("navigate_to", it) } }
        ).also { compose.waitForIdle() }

    /**
     * ViewModelProvider on the activity returns the instance already held in its ViewModelStore.
     * The test therefore reads the same state the screen shows.
     */
    private fun ActivityScenario<MainActivity>.vm(): MainViewModel {
        lateinit var vm: MainViewModel
        // onActivity runs the block on the main thread before it returns, so vm is set by the
        // return.
        onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    /** Colour of the screen's background, left edge, half way down. */
    private fun ActivityScenario<MainActivity>.backgroundPixel(): Int {
        var px = 0
        onActivity {
            val v = it.window.decorView
            // Real pixels need the NATIVE graphics mode, which the calling tests set.
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            // For example, a view 470 px high is sampled at (2, 235).
            px = b.getPixel(2, v.height / 2)
        }
        return px
    }

    /**
     * Substring match, so a prefix such as the error code line is enough.
     */
    private fun countText(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    /**
     * Polls for up to 20 seconds, after which waitUntil fails the test.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) { countText(text) > 0 }

    /** A server that takes connections and never answers: calls to it keep running. */
    private fun silentServer() =
        ServerSocket(0).also { System.setProperty("app.server.origin", "http://127.0.0.1:${it.localPort}") }

    private fun offline(off: Boolean) =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(!off)

    /** An account the backend does not know yet: the login ends on the register screen. */
    private fun toRegisterScreen() {
        System.setProperty("app.google.account", "siti.rahma@gmail.com")
        launch()
        compose.onNodeWithTag("login_google").performClick()
        waitForText("Daftarkan Akun")
    }

    private fun biometricLockOn() {
        SettingsStore(app).biometricLockEnabled = true
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }

    private fun unlockWith(outcome: () -> Unit) {
        compose.onNodeWithTag("biometric_unlock").performClick()
        // Waits for the prompt to be shown before the shadow ends the session, then for the UI to
        // react.
        compose.waitForIdle()
        outcome()
        compose.waitForIdle()
    }

    /**
     * Andi registered on this device and signed in (what a Google login leaves behind), and
     * optionally an older cached copy of his data under [cachedName].
     */
    private fun warmSession(cachedName: String? = null) {
        // Token expiry in Unix seconds, one hour ahead.
        val exp = System.currentTimeMillis() / 1000 + 3600
        // Signs in to FirebaseAuth with a Google ID token built by StubIdToken, then logs in to
        // the backend with that user's Firebase ID token, as a Google login does.
        val google = StubIdToken.encode(mapOf("iss" to StubIdToken.GOOGLE_ISSUER, "sub" to "andi", "email" to ANDI_EMAIL, "exp" to exp))
        val user = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(google, null)).result.user!!
        val r = runBlocking {
            AuthApiService(serverUrl("https://backend.example")).login(user.getIdToken(false).result.token, null, "test")
        }
        // Saves the device secret, NIK and name the backend returned.
        SecurePrefs(app).saveRegistration(r.deviceSecret, r.nik, r.nama, "")
        if (cachedName != null) {
            // Caches no records, so only the name differs from what a sync brings.
            AttendanceRepository(app, AppDatabase.getDatabase(app), GoogleSheetService(), NotificationHelper(app))
                .cacheEmployeeData(ANDI_NIK, Employee(ANDI_NIK, cachedName, "", ""), emptyList())
        }
    }

    private companion object {
        const val ANDI_EMAIL = "andi.pratama@gmail.com"
    }
}
