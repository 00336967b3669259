/*
 * Runs Google sign-in and then the backend login within 120 seconds, showing progress through
 * loginStage. The sign-in ID token is saved in pendingIdToken before the backend call. Success
 * enters the app, and an unregistered email opens the register screen. Every other outcome clears
 * loading and loginStage and shows an error.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.data.repository.AuthRepository
import com.example.data.repository.LoginFailure
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout

// Login Google dengan batas waktu 120 detik; setiap kegagalan dipetakan ke
// pesan error berkode agar bisa didiagnosis.
internal suspend fun MainViewModel.loginWithGoogleTimeout(device: String, activityContext: Context) {
    try {
        // One timeout covers both calls. TimeoutCancellationException is a CancellationException,
        // so its handler must stay above the rethrowing one.
        withTimeout(120_000) {
            val idToken = authRepository.signInGetIdToken(activityContext) { msg -> _uiState.update { it.copy(loginStage = msg) } }
            pendingIdToken = idToken
            _uiState.update { it.copy(loginStage = AuthRepository.STAGE_BACKEND_AUTH) }
            val result = authRepository.backendLogin(idToken)
            if (result.ok) {
                enterApp(result.nik, result.nama)
            } else if (result.needRegister) {
                // Email belum terdaftar → flow daftar.
                _uiState.update { it.copy(isLoading = false, errorMessage = null, loginStage = null, authScreen = "register", pendingEmail = result.email) }
            } else {
                _uiState.update { it.copy(isLoading = false, errorMessage = result.error.ifBlank { "Login gagal." }, loginStage = null) }
            }
        }
    } catch (failure: LoginFailure) {
        // Kegagalan stage berkode dari data layer → tampilkan pesan + kode agar
        // diagnosable. Pembatalan oleh user (CM-CANCELLED) tidak dianggap error.
        val msg = if (failure.code == "CM-CANCELLED") {
            // User cancellation shows only its message and no diagnostic code.
            failure.userMessage
        } else {
            "${failure.userMessage}\n\n[${failure.code} · tahap ${failure.stage} · $device]"
        }
        _uiState.update { it.copy(isLoading = false, errorMessage = msg, loginStage = null) }
    } catch (e: TimeoutCancellationException) {
        // This is read before the update clears loginStage, so it names the stage still running at
        // expiry, or "?" if none was set.
        val stage = _uiState.value.loginStage ?: "?"
        _uiState.update { it.copy(isLoading = false, errorMessage = "Login tidak selesai (macet di tahap $stage).\n\n[LOGIN-TIMEOUT · $device]", loginStage = null) }
    } catch (e: CancellationException) {
        // JANGAN telan pembatalan struktural.
        throw e
    } catch (e: Exception) {
        _uiState.update { it.copy(isLoading = false, errorMessage = "${e.message ?: "Login gagal."}\n\n[LOGIN-GENERAL · $device]", loginStage = null) }
    }
}
