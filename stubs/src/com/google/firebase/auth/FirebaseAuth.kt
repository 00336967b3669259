package com.google.firebase.auth

import com.example.stub.StubIdToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Stand-in for firebase-auth, which is not served here and would call Google's sign-in service.
 * A Google credential signs in the account its Google ID token carries (see [StubIdToken]); the
 * user then hands out Firebase ID tokens for that same account, and stays current until signOut.
 */
class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = StubIdToken.decode(credential.idToken)
        val email = claims?.get("email") as? String
        val expired = ((claims?.get("exp") as? Number)?.toLong() ?: 0L) * 1000 < System.currentTimeMillis()
        if (claims?.get("iss") != StubIdToken.GOOGLE_ISSUER || email.isNullOrBlank() || expired) {
            return Tasks.forException(IllegalArgumentException("ID token Google tidak valid."))
        }
        val user = FirebaseUser(claims["sub"] as? String ?: email, email)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}

class AuthCredential(val idToken: String?)

class AuthResult(val user: FirebaseUser?)

class GetTokenResult(val token: String?)

class FirebaseUser(val uid: String, val email: String) {
    /** A fresh Firebase ID token for this account, valid for an hour. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val now = System.currentTimeMillis() / 1000
        val token = StubIdToken.encode(
            mapOf(
                "iss" to StubIdToken.FIREBASE_ISSUER,
                "sub" to uid,
                "user_id" to uid,
                "email" to email,
                "firebase" to mapOf("sign_in_provider" to "google.com"),
                "iat" to now,
                "exp" to now + 3600,
            )
        )
        return Tasks.forResult(GetTokenResult(token))
    }
}
