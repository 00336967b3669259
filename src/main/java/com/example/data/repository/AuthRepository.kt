package com.example.data.repository

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException

import com.example.data.local.SecurePrefs
import com.example.data.remote.AuthApiService
import com.example.data.remote.serverUrl
import com.google.android.gms.tasks.Task
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.messaging.FirebaseMessaging

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Guided Google Sign-In via Credential Manager, plus backend register/login.
 *
 * Returns a Firebase ID token. All failures surface as a [LoginFailure] carrying
 * a technical code + the pipeline stage so the UI can show a clear, traceable
 * message.
 */
class AuthRepository(context: Context) {

    /**
     * Only the application context is retained. The Activity context is used per call for the
     * account sheet.
     */
    private val appContext: Context = context.applicationContext
    private val prefs = SecurePrefs(appContext)
    private val api = AuthApiService(serverUrl("https://backend.example"))

    /**
     * Reads only the stored registration; unlike isSignedIn, it does not require a Firebase
     * session.
     */
    val isRegistered: Boolean get() = prefs.isRegistered()
    fun registeredNik(): String? = prefs.nik
    fun registeredNama(): String? = prefs.nama
    fun registeredSistemUpah(): String? = prefs.sistemUpah

    /** True only if we have a saved registration AND a live Firebase session. */
    fun isSignedIn(): Boolean =
        FirebaseAuth.getInstance().currentUser != null && prefs.isRegistered()

    /**
     * Run the guided Google Sign-In. On success returns the Firebase ID token.
     * Throws [LoginFailure] on an error.
     *
     * @param activityContext an Activity context (so the account sheet shows).
     * @param onStage fires as the flow progresses, with the current stage name.
     */
    suspend fun signInGetIdToken(
        activityContext: Context,
        onStage: (String) -> Unit
    ): String {
        // Stage 1 — Google Play services / system readiness.
        onStage(STAGE_GMS_CHECK)
        // Throws before any account UI is shown when Play services is unusable.
        ensureGooglePlayServices()

        // Stage 2 — Google account picker (Credential Manager) — hardened.
        onStage(STAGE_CREDENTIAL_MANAGER)
        val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        val cred = getGoogleCredential(activityContext, webClientId, onStage)

        // A response of the wrong class and a CustomCredential of the wrong type share the code
        // CM-BAD-TYPE.
        val googleCredential = cred.credential as? CustomCredential
            ?: throw LoginFailure(
                "CM-BAD-TYPE", "Kredensial Google tidak dikenali.", STAGE_CREDENTIAL_MANAGER
            )
        if (googleCredential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw LoginFailure(
                "CM-BAD-TYPE", "Kredensial Google tidak dikenali.", STAGE_CREDENTIAL_MANAGER
            )
        }
        // Fires only after the credential type has been confirmed.
        onStage(STAGE_TOKEN_RECEIVED)
        val googleIdToken = try {
            // createFrom throws if the credential bundle lacks the expected fields. Any such
            // exception becomes CM-TOKEN-PARSE.
            GoogleIdTokenCredential.createFrom(googleCredential.data).idToken
        } catch (e: Exception) {
            throw LoginFailure(
                "CM-TOKEN-PARSE",
                "Komponen Google Sign-In pada aplikasi perlu diperbarui.",
                STAGE_TOKEN_RECEIVED, e
            )
        }

        // Stage 3 — Firebase Auth — backed by a hard timeout.
        onStage(STAGE_FIREBASE_AUTH)
        // The access token is null because only the Google ID token is available here.
        val firebaseCred = GoogleAuthProvider.getCredential(googleIdToken, null)
        return try {
            // Covers both the Firebase sign-in and the token fetch. A LoginFailure thrown inside
            // the block is not caught below and propagates unchanged. Only the timeout is
            // rewrapped as FB-TIMEOUT.
            withTimeout(25_000) {
                // Sign into Firebase with the Google credential and fetch a Firebase ID token.
                val authResult = FirebaseAuth.getInstance().signInWithCredential(firebaseCred).await()
                val user = authResult.user
                // forceRefresh is false, so a still-valid cached token may be returned. A null
                // user or a null token both end in FB-EMPTY-TOKEN.
                val idResult = user?.getIdToken(false)?.await()
                idResult?.token ?: throw LoginFailure(
                    "FB-EMPTY-TOKEN", "Token Firebase kosong.", STAGE_FIREBASE_AUTH
                )
            }
        } catch (e: TimeoutCancellationException) {
            throw LoginFailure(
                "FB-TIMEOUT",
                "Server autentikasi (Firebase) tidak merespons.",
                STAGE_FIREBASE_AUTH, e
            )
        }
    }

    /** Pre-flight: confirm Google Play services is present/up-to-date/enabled. */
    private fun ensureGooglePlayServices() {
        // Any exception from the availability check itself becomes GMS-CHECK-FAIL rather than
        // escaping unwrapped.
        val code = try {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)
        } catch (e: Exception) {
            throw LoginFailure(
                "GMS-CHECK-FAIL", "Gagal memeriksa Google Play services.", STAGE_GMS_CHECK, e
            )
        }
        if (code != ConnectionResult.SUCCESS) {
            val hint = when (code) {
                ConnectionResult.SERVICE_MISSING -> "tidak terpasang"
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "perlu diperbarui"
                ConnectionResult.SERVICE_DISABLED -> "dinonaktifkan"
                ConnectionResult.SERVICE_INVALID -> "tidak valid"
                else -> "bermasalah"
            }
            // The failure code keeps the raw status integer, so statuses outside the listed ones
            // are still traceable.
            throw LoginFailure(
                "GMS-$code",
                "Google Play services $hint. Perbarui lewat Play Store lalu coba lagi.",
                STAGE_GMS_CHECK
            )
        }
    }

    /**
     * Get a Google credential via Credential Manager, hardened two ways:
     *  1) Primary: GetSignInWithGoogleOption (explicit account sheet). A
     *     NoCredentialException HERE means "explicit flow failed" — fall back
     *     instead of failing.
     *  2) Fallback: GetGoogleIdOption with setFilterByAuthorizedAccounts(false).
     * A plain "no account" is surfaced only after BOTH attempts fail. Every call
     * is bounded by a timeout.
     */
    private suspend fun getGoogleCredential(
        ctx: Context,
        webClientId: String,
        onStage: (String) -> Unit
    ): GetCredentialResponse {
        // Built from the caller's context, which is also passed to getCredential so the sheet can
        // be shown.
        val cm = CredentialManager.create(ctx)

        // --- Primary: explicit Google Sign-In option ---
        val signInOption = GetSignInWithGoogleOption.Builder(webClientId).build()
        // NoCredentialException is a subclass of GetCredentialException, so its catch must come
        // first. Otherwise an empty explicit flow would be mapped to CM-UNKNOWN instead of
        // reaching the fallback.
        try {
            val request = GetCredentialRequest.Builder().addCredentialOption(signInOption).build()
            // A timeout here throws LoginFailure, which neither catch matches, so it propagates
            // without trying the fallback.
            return getCredentialWithTimeout(cm, ctx, request)
        } catch (e: NoCredentialException) {
            // Explicit flow found nothing — fall through to the more flexible option.
        } catch (e: GetCredentialException) {
            throw mapCredentialException(e)
        }

        // --- Fallback: Google ID option, looser account lookup ---
        onStage(STAGE_CREDENTIAL_FALLBACK)
        // With authorized-account filtering off, every Google account on the device is offered.
        // With auto-select off, the user must pick one explicitly.
        val idOption = GetGoogleIdOption.Builder()
            .setServerClientId(webClientId)
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .build()
        return try {
            val request = GetCredentialRequest.Builder().addCredentialOption(idOption).build()
            getCredentialWithTimeout(cm, ctx, request)
        } catch (e: NoCredentialException) {
            throw LoginFailure(
                "CM-NO-ACCOUNT",
                "Tidak ada akun Google yang dapat digunakan. Buka Setelan → Akun, " +
                    "pastikan akun Google aktif & tersinkron, lalu coba lagi.",
                STAGE_CREDENTIAL_MANAGER, e
            )
        } catch (e: GetCredentialException) {
            throw mapCredentialException(e)
        }
    }

    /** getCredential() with a hard timeout so it can never hang forever. */
    private suspend fun getCredentialWithTimeout(
        cm: CredentialManager,
        ctx: Context,
        req: GetCredentialRequest
    ): GetCredentialResponse = try {
        // This 90-second bound covers the time the user spends in the account sheet. It applies to
        // each attempt separately, so a primary attempt that ends in NoCredentialException can be
        // followed by a second 90-second wait.
        withTimeout(90_000) { cm.getCredential(context = ctx, request = req) }
    } catch (e: TimeoutCancellationException) {
        throw LoginFailure(
            "CM-TIMEOUT",
            "Jendela pemilih akun Google tidak muncul. Pastikan ada akun Google di perangkat, " +
                "perbarui \"Android System WebView\" & Google Play services di Play Store, " +
                "mulai ulang HP, lalu coba lagi.",
            STAGE_CREDENTIAL_MANAGER, e
        )
    }

    /** Map a CM exception to a friendly, device-specific guidance message. */
    private fun mapCredentialException(e: GetCredentialException): LoginFailure = when (e) {
        is GetCredentialCancellationException ->
            LoginFailure("CM-CANCELLED", "Login dibatalkan.", STAGE_CREDENTIAL_MANAGER, e)
        is GetCredentialProviderConfigurationException ->
            LoginFailure(
                "CM-PROVIDER-CONFIG",
                "Layanan Google Sign-In pada perangkat bermasalah. Perbarui Google Play services.",
                STAGE_CREDENTIAL_MANAGER, e
            )
        is GetCredentialUnsupportedException ->
            LoginFailure(
                "CM-UNSUPPORTED",
                "Perangkat tidak mendukung / menonaktifkan layanan login Google ini.",
                STAGE_CREDENTIAL_MANAGER, e
            )
        is GetCredentialInterruptedException ->
            LoginFailure(
                "CM-INTERRUPTED",
                "Login terganggu. Silakan coba lagi.",
                STAGE_CREDENTIAL_MANAGER, e
            )
        else -> LoginFailure(
            "CM-UNKNOWN",
            e.message ?: "Login Google gagal.",
            STAGE_CREDENTIAL_MANAGER, e
        )
    }

    /** Lightweight device/system snapshot for diagnostics (so bugs are traceable). */
    fun deviceDiagnostics(): String {
        // "?" stands in when the package is absent or lookup fails.
        val gmsVer = try {
            appContext.packageManager.getPackageInfo("com.google.android.gms", 0).versionName
        } catch (e: Exception) {
            "?"
        }
        // -1 records that the availability check threw, instead of aborting the diagnostics
        // string.
        val gmsStatus = try {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)
        } catch (e: Exception) {
            -1
        }
        return "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} · " +
            "Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT}) · " +
            "GMS $gmsVer (avail=$gmsStatus)"
    }

    /** Backend: register with the Google ID token. Persists on success. */
    suspend fun backendRegister(
        idToken: String, nik: String, dob: String, phoneLast: String?, enrollCode: String?
    ): AuthApiService.Result {
        val fcm = currentFcmToken()
        val result = api.register(idToken, nik, dob, phoneLast, enrollCode, fcm, deviceLabel())
        // The FCM token saved is the same value that was sent to the backend.
        if (result.ok) saveSession(result.nik, result.nama, result.deviceSecret, fcm, result.sistemUpah)
        return result
    }

    /** Backend: returning-user login. Persists on success. */
    suspend fun backendLogin(idToken: String): AuthApiService.Result {
        val fcm = currentFcmToken()
        val result = api.login(idToken, fcm, deviceLabel())
        if (result.ok) saveSession(result.nik, result.nama, result.deviceSecret, fcm, result.sistemUpah)
        return result
    }

    /** Sign out of Firebase and wipe the local registration. */
    fun signOut() {
        // A Firebase sign-out failure is ignored so the local registration is always cleared.
        try { FirebaseAuth.getInstance().signOut() } catch (_: Exception) {}
        prefs.clear()
    }

    private fun saveSession(nik: String, nama: String, secret: String, fcm: String, sistemUpah: String) {
        // A blank name is stored as the NIK, and a blank wage system is stored as null.
        prefs.saveRegistration(secret, nik, nama.ifBlank { nik }, fcm, sistemUpah.ifBlank { null })
    }

    /** Human-readable device label sent to the backend. */
    private fun deviceLabel(): String =
        "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim().take(64)

    /**
     * Fetch the current FCM registration token, or "" if it fails, is cancelled
     * or takes longer than 8 seconds.
     */
    private suspend fun currentFcmToken(): String =
        withTimeoutOrNull(8_000) {
            // The isActive checks ensure at most one resume, including after the 8-second timeout
            // has cancelled the wait. Failure, cancellation and timeout all yield "", and the
            // backend call proceeds with that value.
            suspendCancellableCoroutine { cont ->
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token -> if (cont.isActive) cont.resume(token) }
                    .addOnFailureListener { if (cont.isActive) cont.resume("") }
                    .addOnCanceledListener { if (cont.isActive) cont.resume("") }
            }
        } ?: ""

    /**
     * Stage names passed to onStage and to each LoginFailure, listed in flow order.
     */
    companion object {
        const val STAGE_GMS_CHECK = "GMS_CHECK"
        const val STAGE_CREDENTIAL_MANAGER = "CREDENTIAL_MANAGER"
        const val STAGE_CREDENTIAL_FALLBACK = "CREDENTIAL_FALLBACK"
        const val STAGE_TOKEN_RECEIVED = "TOKEN_RECEIVED"
        const val STAGE_FIREBASE_AUTH = "FIREBASE_AUTH"
        const val STAGE_BACKEND_AUTH = "BACKEND_AUTH"
    }
}

/** Menunggu hasil [Task] Play Services di dalam coroutine; pembatalan task membatalkan coroutine. */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled task cancels the waiting coroutine rather than resuming it with a value.
    addOnCanceledListener { cont.cancel() }
}
