package androidx.credentials.playservices

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.example.stub.StubIdToken
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Stand-in for the device's Google side of sign-in: credentials-play-services-auth together with
 * the Google account that Google Play services keeps, neither of which can run here.
 *
 * Credential Manager finds this class the way it finds the real one: through the meta-data
 * "androidx.credentials.CREDENTIAL_PROVIDER_KEY" of [CredentialProviderMetadataHolder] in the
 * manifest. The device holds at most one Google account, the email that the JVM system property
 * "app.google.account" names; for a Google ID option the account is returned as a Google ID token
 * credential (see [StubIdToken]), and with no account the request ends in NoCredentialException.
 */
class CredentialProviderPlayServicesImpl(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val clientId = request.credentialOptions.firstNotNullOfOrNull {
            when (it) {
                is GetSignInWithGoogleOption -> it.serverClientId
                is GetGoogleIdOption -> it.serverClientId
                else -> null
            }
        }
        val email = System.getProperty("app.google.account")?.trim().orEmpty()
        executor.execute {
            if (cancellationSignal?.isCanceled == true) return@execute
            if (clientId == null || email.isEmpty()) {
                callback.onError(NoCredentialException("Tidak ada akun Google di perangkat."))
                return@execute
            }
            val now = System.currentTimeMillis() / 1000
            val idToken = StubIdToken.encode(
                mapOf(
                    "iss" to StubIdToken.GOOGLE_ISSUER,
                    "aud" to clientId,
                    "sub" to UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString(),
                    "email" to email,
                    "email_verified" to true,
                    "iat" to now,
                    "exp" to now + 3600,
                )
            )
            callback.onResult(
                GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).build())
            )
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Tidak didukung.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}

/** The manifest service whose meta-data names the provider class; it is never bound. */
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
