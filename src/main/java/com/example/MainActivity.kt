package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.AppLockGate
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.MainDashboardScreen
import com.example.ui.screens.RegisterScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.MainViewModel
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

class MainActivity : FragmentActivity() {
    // The intent whose "navigate_to" is still to be handled, held as Compose state: the launch
    // intent on a fresh start (not on a recreation, which already handled it) or one from
    // onNewIntent.
    private var newIntent by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install native Splash Screen API
        installSplashScreen()
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) newIntent = intent
        // Making the application completely edge-to-edge
        enableEdgeToEdge()

        // Inisialisasi UMP (User Messaging Platform) untuk AdMob
        requestConsentAndInitAds()

        setContent {
            // The default viewModel() is scoped to this activity, so state survives configuration
            // changes.
            val viewModel: MainViewModel = viewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()

            // Notification intent processing (navigation requested via the "navigate_to" extra)
            LaunchedEffect(newIntent) {
                // This runs on first composition and again whenever the intent instance used as
                // the key changes.
                handleNotificationIntent(newIntent, viewModel)
            }

            MyApplicationTheme(darkTheme = state.isDarkMode) {
                // Biometric security lock gate.
                AppLockGate(
                    biometricEnabled = state.biometricLockEnabled,
                    isLoggedIn = state.isLoggedIn,
                    activity = this@MainActivity
                ) {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        // Any authScreen value other than "register" shows the login screen.
                        if (!state.isLoggedIn) {
                            // Multi-screen authentication choice: Login or Self-Register
                            if (state.authScreen == "register") {
                                RegisterScreen(
                                    pendingEmail = state.pendingEmail,
                                    isLoading = state.isLoading,
                                    errorMessage = state.errorMessage,
                                    onRegister = { nik, jabatan, shift, divisi ->
                                        viewModel.register(nik, jabatan, shift, divisi)
                                    },
                                    onBackToLogin = { viewModel.backToLogin() }
                                )
                            } else {
                                LoginScreen(
                                    isLoading = state.isLoading,
                                    errorMessage = state.errorMessage,
                                    onLoginWithGoogle = { viewModel.loginWithGoogle(this@MainActivity) },
                                    loginStage = state.loginStage
                                )
                            }
                        } else {
                            MainDashboardScreen(viewModel, state)
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, later reads of intent keep returning the intent that first launched
        // the activity, not this newer one.
        setIntent(intent)
        newIntent = intent
    }

    private fun handleNotificationIntent(intent: Intent?, viewModel: MainViewModel) {
        // A null intent or a missing "navigate_to" extra does nothing. Unknown values also fall
        // through the when without effect.
        val navigateTo = intent?.getStringExtra("navigate_to") ?: return
        when (navigateTo) {
            "presensi" -> {
                // Navigate to the presensi tab
                viewModel.setTab(0)
            }
            "finger_scan" -> {
                // Navigate to the finger scan tab
                viewModel.setTab(2)
            }
            "mading" -> {
                // Navigate to Mading and refresh feed
                viewModel.setTab(3)
                // The feed is refreshed as well as selected so that a notification shows content
                // newer than the cached list.
                viewModel.refreshMading()
            }
            "message" -> {
                // Navigate to Pesan and refresh inbox
                viewModel.setTab(5)
                viewModel.refreshMessages()
            }
            "update" -> {
                // Trigger the update check
                viewModel.checkForUpdate()
            }
        }
    }

    private fun requestConsentAndInitAds() {
        try {
            val params = ConsentRequestParameters.Builder().build()
            val consentInfo = UserMessagingPlatform.getConsentInformation(this)
            // Ads are initialized on every path: after the consent form is dismissed or not
            // needed, when the consent update fails, or when setup throws. On success, MobileAds
            // is only started once the form flow finishes.
            consentInfo.requestConsentInfoUpdate(
                this,
                params,
                {
                    // Muat & tampilkan form consent jika diwajibkan
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) {
                        // Setelah form consent selesai, inisialisasi iklan
                        initMobileAds()
                    }
                },
                {
                    // Jika gagal update consent, iklan tetap diinisialisasi
                    initMobileAds()
                }
            )
        } catch (e: Exception) {
            initMobileAds()
        }
    }

    private fun initMobileAds() {
        try {
            // Failures are swallowed so the app keeps running without ads instead of crashing.
            MobileAds.initialize(this) {
                // Sukses menginisialisasi AdMob
            }
        } catch (e: Exception) {
            // Biarkan berjalan dengan aman
        }
    }
}
