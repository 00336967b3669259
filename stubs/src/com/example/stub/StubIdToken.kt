package com.example.stub

import java.util.Base64

/**
 * Stub-only: the ID-token format that the sign-in stand-ins issue and the stub server reads. It is
 * an unsigned JWT ("header.payload." with alg "none"): the payload is readable JSON that carries
 * the account (email, name, sub), the issuer and the expiry. Nothing is signed.
 */
object StubIdToken {
    const val GOOGLE_ISSUER = "stub-google"
    const val FIREBASE_ISSUER = "stub-firebase"

    private val enc = Base64.getUrlEncoder().withoutPadding()
    private val header = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())

    fun encode(claims: Map<String, Any?>): String =
        header + "." + enc.encodeToString(Json.write(claims).toByteArray()) + "."

    /** The payload's claims, or null when [token] is not in this format. */
    fun decode(token: String?): Map<String, Any?>? = try {
        val parts = token.orEmpty().split('.')
        if (parts.size != 3) null
        else {
            @Suppress("UNCHECKED_CAST")
            Json.parse(String(Base64.getUrlDecoder().decode(parts[1]))) as? Map<String, Any?>
        }
    } catch (_: Exception) {
        null
    }
}
